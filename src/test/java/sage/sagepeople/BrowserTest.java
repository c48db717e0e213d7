/*
 * Robolectric tests of the browser platform view. Each test creates a WebView through the
 * platform-views channel and calls its WebViewClient, WebChromeClient, download listener and
 * JavaScript interface directly. It then checks the events sent back to Dart on the view's own
 * channel, the toasts shown and the files written. Downloads come from a local HttpServer on a
 * free port, which is stopped after each test. The download tests poll the main looper because the
 * app's threads post their results to it. The last tests cover cookie clearing when views are
 * disposed and file names taken from Content-Disposition headers.
 */
package sage.sagepeople;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import sage.sagepeople.plugin.core.files.MimeTypes;
import sage.sagepeople.plugin.core.utilities.WebUtilities;

/** Jobs 11, 12 and 13: the browser platform view, its downloads and uploads. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Page URL given to most views; events and error reports are compared against it.
     */
    private static final String WX = "https://eu1.visualforce.com/apex/collaborationportalmobile";
    private MainActivity activity;
    private ShadowActivity shadowActivity;
    /**
     * Set only by tests that call serve; stopServer shuts it down after each test so its port is
     * released.
     */
    private HttpServer server;

    @Before
    public void launch() {
        activity = Host.launch().get();
        shadowActivity = shadowOf(activity);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Creates a browser view with the given id and returns the WebView that the platform-views
     * controller holds for that id. The reply must echo the id, or the view was not created.
     */
    private WebView create(int id, Map<String, Object> params) {
        DartExecutor.Reply reply = Host.call(activity, "flutter/platform_views", "create",
                Host.map("id", id, "viewType", "com.sage.people/browser_view", "params", params));
        assertEquals(id, reply.value);
        return (WebView) activity.getFlutterEngine().getPlatformViewsController().getPlatformViewById(id).getView();
    }

    /**
     * Every call the app has sent to Dart through this engine's executor; lastEvent treats the
     * final entry as the newest.
     */
    private List<DartExecutor.Call> events() {
        return Host.dart(activity).getCallsToDart();
    }

    private DartExecutor.Call lastEvent() {
        List<DartExecutor.Call> events = events();
        return events.get(events.size() - 1);
    }

    /**
     * Minimal request stub: a GET with a user gesture, not a redirect and with no headers. Only
     * the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /**
     * The reason phrase is a fixed placeholder, so any message an error event carries is chosen by
     * the app, not taken from the response.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status", Map.of(), null);
    }

    /**
     * Binding to port 0 picks a free port; the full URL is returned. With echoCookie the body is
     * "cookie " plus the request's Cookie header, so a test can see whether the app sent the
     * WebView's cookies. Otherwise the body is empty.
     */
    private String serve(String path, int status, boolean echoCookie) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = (echoCookie ? "cookie " + exchange.getRequestHeaders().getFirst("Cookie") : "").getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void viewLoadsThePageAndReportsItsEvents() {
        // With type get, the view loads the URL on creation. Its settings must enable JavaScript
        // and DOM storage and append a marker to the user agent.
        WebView webView = create(7, Host.map("url", WX, "type", "get"));
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(WX, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SagePeopleMobile"));

        // Each callback forwards an event on the channel named after the view id, here browser_7,
        // with the URL or value as its argument.
        shadow.getWebViewClient().onPageStarted(webView, WX, null);
        assertEquals("com.sage.people/browser_7 urlNavigatedTo " + WX, lastEvent().toString());
        shadow.getWebChromeClient().onProgressChanged(webView, 45);
        assertEquals("progress", lastEvent().method);
        // Progress arrives as an integer from 0 to 100 and is sent as a fraction: 45 becomes 0.45.
        assertEquals(0.45, (double) lastEvent().arguments, 1e-9);
        shadow.getWebChromeClient().onReceivedTitle(webView, "Home");
        assertEquals("com.sage.people/browser_7 title Home", lastEvent().toString());
        ((sage.sagepeople.plugin.core.browser.BrowserEventsDelegate) shadow.getJavascriptInterface("MobileFlutter")).reLogin();
        // reLogin is called as page script would call it. The looper runs before the check because
        // the event is expected only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reLogin", lastEvent().method);

        // Without a type parameter, nothing is loaded when the view is created.
        assertNull(shadowOf(create(9, Host.map("url", WX))).getLastLoadedUrl());
    }

    /** The page engine's POST, which the stock WebView shadow does not record. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Arguments of the last postUrl call; both stay null until the app posts.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Stands in for WebView.postUrl in the sandbox and only records its arguments.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void postViewPostsItsData() {
        // With type post, the view sends postData as the request body through postUrl, and loadUrl
        // is never called.
        PostRecordingWebView shadow = Shadow.extract(create(8, Host.map("url", WX, "type", "post", "postData", "a=1")));
        assertEquals(WX, shadow.postedUrl);
        assertArrayEquals("a=1".getBytes(), shadow.postedData);
        assertNull(shadow.getLastLoadedUrl());
    }

    @Test
    public void navigationRules() {
        WebView webView = create(1, Host.map("url", WX, "type", "get"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The count is taken first so that only events caused by the navigations below are
        // compared.
        int before = events().size();

        // Returning false lets the WebView load the page itself, so this https page stays in the
        // view.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://eu1.salesforce.com/home", true)));
        // A page on another host is kept out of the view, and Dart is asked to open it externally.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/page", true)));
        assertEquals("com.sage.people/browser_1 openExternal https://example.org/page", lastEvent().toString());
        // A link in the app's own scheme is also kept out of the view and reported as
        // urlNavigatedTo, so Dart can read its query.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("sagepeople://done?code=1", true)));
        assertEquals("com.sage.people/browser_1 urlNavigatedTo sagepeople://done?code=1", lastEvent().toString());
        assertEquals(before + 2, events().size());
        // Plain http on the same host is blocked but sends no event, so the count stays two above
        // the start.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://eu1.salesforce.com/home", true)));
        assertEquals(before + 2, events().size());

        // Once the view's current page is on that https host, a link to another host is no longer
        // overridden, so the outcome depends on the page the view is on.
        webView.loadUrl("https://eu1.salesforce.com/home");
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.org/page", true)));
    }

    @Test
    public void errorResponsesAndReloads() {
        WebView webView = create(2, Host.map("url", WX, "type", "get"));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A main-frame 404 on the start page is reported with the standard message for that
        // status.
        client.onReceivedHttpError(webView, request(WX, true), response(404));
        assertEquals(Map.of("url", WX, "statusCode", 404, "message", "Not Found"), lastEvent().arguments);
        // A 500 from a subframe of the same page is reported too, with the message the app chooses
        // for that status.
        client.onReceivedHttpError(webView, request(WX, false), response(500));
        assertEquals(Map.of("url", WX, "statusCode", 500, "message", "Insufficient Privileges"), lastEvent().arguments);
        // The count is kept to prove that the next two errors send nothing: a 403 on the start
        // page and a 404 on another page.
        int reported = events().size();
        client.onReceivedHttpError(webView, request(WX, true), response(403));
        client.onReceivedHttpError(webView, request("https://eu1.salesforce.com/home", true), response(404));
        assertEquals(reported, events().size());
        // None of the errors so far reloads the view.
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // A 404 from the file-download servlet path in a subframe causes no reload.
        client.onReceivedHttpError(webView, request("https://eu1.salesforce.com/servlet/servlet.FileDownload?file=1", false), response(404));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        // A 410 on the document-download path in the main frame reloads the view once and shows a
        // toast asking for a refresh.
        client.onReceivedHttpError(webView, request("https://eu1.salesforce.com/sfc/servlet.shepherd/document/download/1", true), response(410));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals("Resource not available, please try again after refresh", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIsFetchedWithCookiesAndOpened() throws Exception {
        // Without an app that views PDFs, the app would show a toast instead of starting an
        // activity, as openFileErrors checks for text files.
        Host.installApp(activity, "viewer", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        WebView webView = create(3, Host.map());
        String url = serve("/payslip", 200, true);
        // The cookie is set for the served URL, so the server's echo shows whether the download
        // request carried it.
        CookieManager.getInstance().setCookie(url, "sid=abc");

        // The content length, 14, matches the echoed body "cookie sid=abc".
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"payslip.pdf\"", "application/pdf", 14);
        // The start toast appears at once, but the chooser starts only after the fetch ends, so
        // the test polls for it.
        assertEquals("Downloading file", ShadowToast.getTextOfLatestToast());
        Intent[] chooser = new Intent[1];
        Host.waitFor(() -> (chooser[0] = shadowActivity.getNextStartedActivity()) != null);
        // The chooser carries the view intent in EXTRA_INTENT.
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The saved name begins with the Content-Disposition name without its extension and may
        // carry extra characters before .pdf, so only the prefix and suffix are checked.
        String name = view.getData().getLastPathSegment();
        assertTrue(name, name.startsWith("payslip") && name.endsWith(".pdf"));
        // The file is written to the cache's temp folder, the same one FileSystemDelegate uses,
        // and holds the server's echo.
        File file = new File(activity.getCacheDir(), "temp/" + name);
        assertEquals("cookie sid=abc", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void failedDownloadShowsTheLocalisedToast() throws Exception {
        WebView webView = create(4, Host.map());
        String url = serve("/missing", 404, false);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=missing.pdf", "application/pdf", 0);
        // The failure is reported off the calling thread, so the test polls until the start toast
        // is replaced.
        Host.waitFor(() -> !"Downloading file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Failed to download file, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadOffersEverySupportedTypeAndAnswersThePage() {
        // Granting read permission first lets the picker start without a permission request to
        // answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WebView webView = create(5, Host.map());
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> answer[0] = uris;
        // Returning true tells the WebView the app will answer the page's callback itself.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null));

        ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
        Intent documents = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The page gave no accept types (null params), so the picker offers every supported MIME
        // type.
        assertEquals(MimeTypes.getAllSupportedMimeTypes(), List.of(documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Uri picked = Uri.parse("content://com.example.documents/document/cv.pdf");
        // The result is fed back as the system would deliver it, and the single picked URI must
        // reach the page as a one-element array.
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
    }

    @Test
    public void onlyTheLastDisposedViewClearsCookies() throws Exception {
        WebView first = create(10, Host.map());
        WebView second = create(11, Host.map());
        // Both views share the global CookieManager, so cookies must survive while any view is
        // still open.
        CookieManager.getInstance().setCookie("https://eu1.salesforce.com", "sid=abc");
        File temp = new File(activity.getCacheDir(), "temp");
        // The temp folder is created so its removal on the first dispose can be seen.
        assertTrue(temp.mkdirs());

        // Disposing view 10 destroys its WebView and deletes the temp folder but keeps the
        // cookies, because view 11 is still open.
        Host.call(activity, "flutter/platform_views", "dispose", Host.map("id", 10));
        assertFalse(temp.exists());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNotNull(CookieManager.getInstance().getCookie("https://eu1.salesforce.com"));

        // Disposing the last open view clears its cache and removes the cookies.
        Host.call(activity, "flutter/platform_views", "dispose", Host.map("id", 11));
        assertTrue(shadowOf(second).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("https://eu1.salesforce.com"));
    }

    @Test
    public void fileNameFromContentDisposition() {
        // The boolean chooses whether the extension is kept: false drops .pdf and true keeps it.
        // The parameter name matches in any case.
        assertEquals("payslip", WebUtilities.getFileNameFromContentDisposition("attachment; filename=\"payslip.pdf\"", false));
        assertEquals("payslip.pdf", WebUtilities.getFileNameFromContentDisposition("attachment; FILENAME=payslip.pdf", true));
        // Escaped quotes inside a quoted name stay escaped in the result; only the extension is
        // removed.
        assertEquals("my \\\"cv\\\"", WebUtilities.getFileNameFromContentDisposition("attachment; filename=\"my \\\"cv\\\".doc\"", false));
        // An unquoted name is percent-decoded, so %20 becomes a space, and the extension is
        // removed.
        assertEquals("report 2024", WebUtilities.getFileNameFromContentDisposition("inline; filename=report%202024.xlsx", false));
        // A name with no extension gives null when the extension is to be dropped.
        assertNull(WebUtilities.getFileNameFromContentDisposition("attachment; filename=README", false));
        // A header without a filename parameter, or a null header, gives null.
        assertNull(WebUtilities.getFileNameFromContentDisposition("attachment", true));
        assertNull(WebUtilities.getFileNameFromContentDisposition(null, true));
    }
}
