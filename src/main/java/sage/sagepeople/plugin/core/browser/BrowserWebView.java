/*
 * Wraps one Android WebView as a Flutter platform view. The constructor first creates the events
 * delegate, which configuration wires in as the JavaScript interface and as the target for
 * chrome-client and navigation events. It then creates and configures the WebView and performs the
 * first GET or POST load from the creation params. Downloads go through FileDownloader and are
 * opened via the file delegate, and file inputs go to that same delegate. A static count of live
 * views lets dispose wipe cookies, web storage and cache only when the last view goes away.
 */
package sage.sagepeople.plugin.core.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import sage.sagepeople.plugin.core.files.FileDelegate;
import sage.sagepeople.plugin.core.files.FileDownloader;
import sage.sagepeople.plugin.core.files.FileSystemDelegate;
import sage.sagepeople.plugin.core.files.MimeTypes;
import sage.sagepeople.plugin.core.inappbrowser.InAppBrowser;
import sage.sagepeople.plugin.core.inappbrowser.InAppBrowserNavigationDelegate;
import sage.sagepeople.plugin.core.shared.Localisations;
import sage.sagepeople.plugin.core.shared.LocalisationsProvider;
import sage.sagepeople.plugin.core.utilities.WebUtilities;

public class BrowserWebView implements PlatformView {
    private static final String GET = "get";
    private static final String POST = "post";
    private static final String CUSTOM_USER_AGENT = " SagePeopleMobile";
    private static final String TYPE = "type";
    private static final String URL = "url";
    private static final String POST_DATA = "postData";
    private static final String JAVASCRIPT_INTERFACE_NAME = "MobileFlutter";
    /**
     * Counts live views across all instances. The count goes up in the constructor and down in
     * dispose, and shared web data is cleared when it reaches 0.
     */
    private static Integer instanceCount = 0;
    final LocalisationsProvider localisations = Localisations.getInstance();
    Context context;
    FileDelegate fileDelegate;
    private WebView webView;
    private FileSystemDelegate fileSystemDelegate;
    private final BrowserEventsDelegate eventsHandler;

    BrowserWebView(Context context, MethodChannel channel, Map<String, Object> params, FileDelegate fileDelegate) {
        synchronized (instanceCount) {
            instanceCount++;
        }
        // This must be assigned before createWebView, because configureWebView registers this
        // delegate and would otherwise pass null.
        eventsHandler = new BrowserEventsDelegate(channel);

        this.fileDelegate = fileDelegate;
        fileSystemDelegate = new FileSystemDelegate(context);
        this.context = context;

        createWebView(context);

        handleInitialNavigation(params);
    }

    private void handleInitialNavigation(Map<String, Object> params) {
        // Both url and type must be present. Otherwise, or when type is neither get nor post, or
        // when a post lacks postData, nothing is loaded.
        if (params.containsKey(URL) && params.containsKey(TYPE)) {
            String navigationType = (String) params.get(TYPE);
            String navigationUrl = (String) params.get(URL);

            if (GET.equals(navigationType)) {
                webView.loadUrl(navigationUrl);
            } else if (POST.equals(navigationType) && params.containsKey(POST_DATA)) {
                String data = (String) params.get(POST_DATA);

                // The body string is sent as its UTF-8 bytes, so "a=1&b=2" becomes a 7-byte
                // request body.
                webView.postUrl(navigationUrl, data.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void createWebView(Context context) {
        webView = new WebView(context);
        configureWebView(webView);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void dispose() {
        // Only the last view to be disposed clears cache, history, cookies and web storage, so
        // closing one view keeps the session of any view still open.
        synchronized (instanceCount) {
            instanceCount--;

            if (instanceCount == 0) {
                // This runs before deallocate, which destroys the WebView and nulls the field.
                cleanUpWebView(webView);
                clearSharedWebData();
            }
        }

        // deallocate runs for every instance, releasing this view's files and destroying its
        // WebView even when shared data is kept.
        this.deallocate();
    }

    /**
     * Sets up JavaScript, DOM storage, zoom and third-party cookies, then attaches the JavaScript
     * interface and the download, chrome and navigation listeners.
     */
    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enables javascript execution.
        settings.setJavaScriptEnabled(true);

        // Set Custom User Agent
        setUserAgentString(webView);

        // Enables dom storage.
        settings.setDomStorageEnabled(true);

        // Zoom controls
        settings.setSupportZoom(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Enables third-party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Enables js interface (MobileFlutter)
        webView.addJavascriptInterface(eventsHandler, JAVASCRIPT_INTERFACE_NAME);

        // Set WebView Custom Listeners
        webView.setDownloadListener(getDownloadListener());
        webView.setWebChromeClient(getWebChromeClient());
        webView.setWebViewClient(getWebViewClient());
    }

    private DownloadListener getDownloadListener() {
        return (url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // The saved file's name is taken from the Content-Disposition header, not from the
            // URL.
            String filename = WebUtilities.getFileNameFromContentDisposition(contentDisposition, false);

            // The toast appears at once, before the download starts, so the user knows something
            // is happening.
            Toast.makeText(context.getApplicationContext(), localisations.getDownloadingFileMessage(), Toast.LENGTH_LONG).show();

            // A new downloader is made for each download, sharing this view's FileSystemDelegate,
            // which deallocate cleans up.
            FileDownloader downloader = new FileDownloader(fileSystemDelegate);

            downloader.downloadFile(filename, url, mimeType, new FileDownloader.DownloadCallback() {
                @Override
                public void onComplete(Uri fileUri, String mediaType) {
                    // On success, the saved file is passed to the file delegate to open with the
                    // media type the downloader reports.
                    fileDelegate.openFileFromUri(fileUri, mediaType);
                }

                @Override
                public void onError(int errorCode, Exception exception) {
                    // Posting to the main looper lets the toast be shown no matter which thread
                    // reports the error.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String message;
                        // Known downloader codes map to their own localised text, and any other
                        // code falls back to the generic message.
                        switch (errorCode) {
                            case FileDownloader.CREATE_FILE_FAILED_ERROR:
                                message = localisations.getCreateFileFailedErrorMessage();
                                break;
                            case FileDownloader.DOWNLOAD_FAILED_ERROR:
                                message = localisations.getDownloadFailedErrorMessage();
                                break;
                            default:
                                message = localisations.getGenericErrorMessage();
                                break;
                        }

                        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    });
                }
            });
        };
    }

    private WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Progress and title are forwarded so Dart can show loading state and the page
                // title.
                eventsHandler.onProgressChanged(newProgress);
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                eventsHandler.onReceivedTitle(title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Every chooser is opened with all supported MIME types, whatever
                // fileChooserParams holds. Returning true tells WebView that the delegate now owns
                // filePathCallback.
                fileDelegate.requestFiles(filePathCallback, MimeTypes.getAllSupportedMimeTypes());
                return true;
            }
        };
    }

    private WebViewClient getWebViewClient() {
        // InAppBrowser handles navigation. Links it routes outside the view reach Dart through
        // onOpenExternal, and navigation and error events go to the same events delegate.
        InAppBrowser webViewClient = new InAppBrowser();
        webViewClient.setNavigationDelegate(new InAppBrowserNavigationDelegate(eventsHandler::onOpenExternal));
        webViewClient.setRaisedEventsDelegate(this.eventsHandler);

        return webViewClient;
    }

    private static void setUserAgentString(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        String userAgent = webSettings.getUserAgentString();
        // The suffix, with its leading space, is added to the default agent string, so servers can
        // tell the app apart while still seeing the standard agent.
        userAgent += CUSTOM_USER_AGENT;
        webSettings.setUserAgentString(userAgent);
    }

    /**
     * Releases per-view resources in order: file system state, temporary files, then the WebView.
     * Nulling the fields drops this view's references to the Context and the WebView.
     */
    private void deallocate() {
        if (this.fileSystemDelegate != null) {
            this.fileSystemDelegate.cleanUp();
            this.fileSystemDelegate = null;
        }

        if (this.fileDelegate != null) {
            this.fileDelegate.deleteTemporaryFiles();
        }

        this.webView.destroy();
        this.context = null;
        this.fileDelegate = null;
        this.webView = null;
    }

    private static void clearSharedWebData() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The callback is empty because the removal result is not used. flush then writes the
        // cleared cookie store to persistent storage.
        cookieManager.removeAllCookies(value -> {
        });
        cookieManager.flush();

        WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();
    }

    private static void cleanUpWebView(WebView webView) {
        // Clearing the cache with true also removes disk-cached files, not just the in-memory
        // cache.
        if (webView != null) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
        }
    }
}
