// Stand-in for the Flutter engine (a host program, not served from a registry): creates and
// disposes platform views as Dart asks on the flutter/platform_views channel.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PlatformViewsController implements PlatformViewRegistry, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "flutter/platform_views";
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Context context;

    public PlatformViewsController(BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
    }

    @Override
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        if (factories.containsKey(viewType)) {
            return false;
        }
        factories.put(viewType, factory);
        return true;
    }

    /** Views are made with the context of the activity that shows the Flutter UI. */
    public void attach(Context context) {
        // Takes only a context, unlike Flutter's controller, whose attach also takes a texture
        // registry and a Dart executor.
        this.context = context;
    }

    public void detach() {
        context = null;
    }

    public PlatformView getPlatformViewById(int id) {
        return views.get(id);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Integer id = call.argument("id");
        switch (call.method) {
            case "create":
                String viewType = call.argument("viewType");
                PlatformViewFactory factory = factories.get(viewType);
                if (factory == null) {
                    result.error("error", "No view factory is registered for " + viewType, null);
                } else if (views.containsKey(id)) {
                    result.error("error", "View " + id + " exists already", null);
                } else {
                    // The params value is copied here, while Flutter hands the factory the params
                    // bytes decoded with this codec.
                    Object params = factory.getCreateArgsCodec().copy(call.argument("params"));
                    views.put(id, factory.create(context, id, params));
                    result.success(id);
                }
                break;
            case "dispose":
                PlatformView view = views.remove(id);
                if (view == null) {
                    result.error("error", "No view " + id + " to dispose", null);
                } else {
                    view.dispose();
                    result.success(null);
                }
                break;
            default:
                result.notImplemented();
        }
    }
}
