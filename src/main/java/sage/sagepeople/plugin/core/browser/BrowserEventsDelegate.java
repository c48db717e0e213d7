/*
 * Reports events from one browser web view back to Dart over that view's own MethodChannel, using
 * the method names in InAppBrowserEvents. Navigation and HTTP error events arrive through the
 * IInAppBrowserRaisedEventsDelegate interface. The owning web view calls the progress, title and
 * external-open methods directly, and reLogin is exposed to page JavaScript.
 */
package sage.sagepeople.plugin.core.browser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import sage.sagepeople.plugin.core.inappbrowser.IInAppBrowserRaisedEventsDelegate;

public class BrowserEventsDelegate implements IInAppBrowserRaisedEventsDelegate {
    final MethodChannel channel;
    private static final String NOT_FOUND = "Not Found";
    private static final String INSUFFICIENT_PRIVILEGES = "Insufficient Privileges";
    private static final String URL = "url";
    private static final String STATUS_CODE = "statusCode";
    private static final String MESSAGE = "message";

    BrowserEventsDelegate(MethodChannel channel) {
        this.channel = channel;
    }

    @Override
    public void navigatedTo(String url) {
        channel.invokeMethod(
                InAppBrowserEvents.urlNavigatedTo,
                url
        );
    }

    @Override
    public void errorResponse(String url, int statusCode, String description) {
        // Arguments are sent as a map keyed url, statusCode and message. A message is added only
        // for 404 and 500, so a 403, for example, sends just url and statusCode.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put(URL, url);
        arguments.put(STATUS_CODE, statusCode);

        if (statusCode == 404) {
            arguments.put(MESSAGE, NOT_FOUND);
        } else if (statusCode == 500) {
            arguments.put(MESSAGE, INSUFFICIENT_PRIVILEGES);
        }

        channel.invokeMethod(
                InAppBrowserEvents.errorResponse,
                arguments);
    }

    public void onProgressChanged(int progress) {
        // Turns the WebView's 0–100 percentage into a fraction, so 45 is sent as 0.45. The double
        // cast avoids integer division, which would send 0 for every value below 100.
        channel.invokeMethod(InAppBrowserEvents.progress, (double) progress / 100);
    }

    public void onReceivedTitle(String title) {
        channel.invokeMethod(InAppBrowserEvents.title, title);
    }

    public void onOpenExternal(Uri uri) {
        channel.invokeMethod(InAppBrowserEvents.openExternal, uri.toString());
    }

    /**
     * WebView calls JavaScript interface methods on a background thread, while channel calls must
     * be made on the platform thread. The message is therefore posted to the main looper.
     */
    @JavascriptInterface
    public void reLogin() {
        new Handler(Looper.getMainLooper()).post(this::sendReLoginMessage);
    }

    private void sendReLoginMessage() {
        channel.invokeMethod(InAppBrowserEvents.reLogin, null);
    }

    /**
     * These strings are the method names sent over the channel, so the receiving side must use the
     * same names.
     */
    public static final class InAppBrowserEvents {
        public static final String urlNavigatedTo = "urlNavigatedTo";
        public static final String errorResponse = "errorResponse";
        public static final String title = "title";
        public static final String progress = "progress";
        public static final String openExternal = "openExternal";
        public static final String reLogin = "reLogin";
    }
}
