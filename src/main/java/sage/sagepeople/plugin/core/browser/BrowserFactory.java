/*
 * Creates a BrowserWebView for each browser platform view that Dart requests. Every view gets its
 * own MethodChannel, named by adding the view id to a shared prefix, and the file delegate of the
 * shared FilePlugin.
 */
package sage.sagepeople.plugin.core.browser;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import sage.sagepeople.plugin.plugins.FilePlugin;

public final class BrowserFactory extends PlatformViewFactory {
    public static final String VIEW_TYPE_ID = "com.sage.people/browser_view";
    private static final String BROWSER_METHOD_CHANNEL_IDENTIFIER = "com.sage.people/browser_";
    private final FilePlugin filePlugin;
    private final BinaryMessenger messenger;

    public BrowserFactory(BinaryMessenger messenger, FilePlugin filePlugin) {
        // Creation args are decoded with the standard codec, and create relies on them arriving as
        // a Map of parameters.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.filePlugin = filePlugin;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map<String, Object> params = (Map<String, Object>) args;
        // For example, view id 3 gets the channel com.sage.people/browser_3, so events from
        // separate views stay apart.
        MethodChannel channel = new MethodChannel(messenger, BROWSER_METHOD_CHANNEL_IDENTIFIER + viewId);
        return new BrowserWebView(context, channel, params, filePlugin.getFileDelegate());
    }
}
