/*
 * Hooks into a WebView to report page loads to a raised-events delegate and to decide which URL
 * loads may proceed. Both delegates are used without null checks, so both setters must run before
 * the view starts loading. Loads whose scheme contains the return scheme are reported and
 * cancelled, https loads are decided by the navigation delegate, and other schemes are cancelled.
 * HTTP 404 and 500 on the portal page become error events, and failed main-frame downloads show a
 * toast and then reload.
 */
package sage.sagepeople.plugin.core.inappbrowser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import sage.sagepeople.plugin.core.shared.Localisations;
import sage.sagepeople.plugin.core.shared.LocalisationsProvider;

public class InAppBrowser extends WebViewClient {

    /**
     * Shared with the navigation delegate and compared against lowercased paths, so it must stay
     * all lowercase to match.
     */
    static final String WX_PAGE = "collaborationportalmobile";
    private static final String OAUTH_RETURN_SCHEME = "sagepeople";
    private static final String ALLOWED_SCHEME = "https";
    private static final String INSUFFICIENT_PRIVILEGES_ERROR = "Insufficient Privileges";
    private static final String HTTP_NOT_FOUND_ERROR = "Not Found";
    private static final String SALESFORCE_ATTACHMENT_URL = "/servlet/servlet.FileDownload";
    private static final String SALESFORCE_FILE_URL = "/servlet.shepherd/document/download";
    private IInAppBrowserRaisedEventsDelegate raisedEventsDelegate;
    private InAppBrowserNavigationDelegate navigationDelegate;

    public void setNavigationDelegate(InAppBrowserNavigationDelegate navigationDelegate) {
        this.navigationDelegate = navigationDelegate;
    }

    public void setRaisedEventsDelegate(IInAppBrowserRaisedEventsDelegate raisedEventsDelegate) {
        this.raisedEventsDelegate = raisedEventsDelegate;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        super.onPageStarted(view, url, bitmap);
        raisedEventsDelegate.navigatedTo(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl());
    }

    // legacy callback, only handled on API 23 and below
    @SuppressWarnings({"deprecation","RedundantSuppression"})
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // On later releases the platform calls the WebResourceRequest overload instead, so this
        // branch returns true, which cancels the load.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return shouldOverrideUrlLoading(view, Uri.parse(url));
        }
        return true;
    }

    /**
     * Returns true to cancel the load and false to let the WebView load it; a URL with no scheme,
     * such as a relative one, falls through to false.
     */
    private boolean shouldOverrideUrlLoading(WebView view, Uri url) {
        String scheme = url.getScheme();
        if (scheme != null) {
            // Uses contains, so any scheme with this text inside it also matches; the URL is
            // reported through navigatedTo and not loaded.
            if (scheme.contains(OAUTH_RETURN_SCHEME)) {
                raisedEventsDelegate.navigatedTo(url.toString());
            } else if (scheme.equals(ALLOWED_SCHEME)) {
                return navigationDelegate.handleNavigation(view, url);
            }
            // Reached after the return-scheme report and for every scheme other than https, for
            // example http or mailto, so those loads are cancelled.
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        int status = errorResponse.getStatusCode();
        String path = request.getUrl().getPath();
        // Only 404 and 500 pass this test, so the default label below is not reached; for example,
        // a 404 on /apex/CollaborationPortalMobile matches once the path is lowercased.
        if (path != null && path.toLowerCase().endsWith(WX_PAGE) && (status == 404 || status == 500)) {
            String message;
            switch (status) {
                case 500:
                    message = INSUFFICIENT_PRIVILEGES_ERROR;
                    break;
                case 404:
                    message = HTTP_NOT_FOUND_ERROR;
                    break;
                default:
                    message = "Error";
            }
            raisedEventsDelegate.errorResponse(request.getUrl().toString(), status, message);
        } else if (shouldReloadWxPageForWebViewError(status, request, path)) {
            LocalisationsProvider localisations = Localisations.getInstance();
            Toast.makeText(view.getContext().getApplicationContext(), localisations.getResourceNotAvailable(), Toast.LENGTH_LONG).show();
            view.stopLoading();
            view.reload();
        }
    }

    private boolean shouldReloadWxPageForWebViewError(int status, WebResourceRequest request, String path) {
        // status >= 400 covers every 4xx and 5xx code, and requests outside the main frame, such
        // as images within a page, never match.
        return status >= 400 && request.isForMainFrame() && path != null && (path.contains(SALESFORCE_ATTACHMENT_URL) || path.contains(SALESFORCE_FILE_URL));
    }
}
