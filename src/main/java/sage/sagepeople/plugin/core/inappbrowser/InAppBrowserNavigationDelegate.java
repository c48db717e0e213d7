/*
 * Decides whether an https navigation passed on by InAppBrowser stays inside the WebView. A
 * navigation counts as external only when the page currently shown has the portal page in its path
 * and the target host does not match the Salesforce domain pattern. External targets go to the
 * callback and the load is cancelled, and all others load normally.
 */
package sage.sagepeople.plugin.core.inappbrowser;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.regex.Pattern;

public class InAppBrowserNavigationDelegate {

    /**
     * Used with find on a lowercased host, so a match anywhere in the host counts; for example,
     * eu.my.salesforce.com matches.
     */
    private static final Pattern SALESFORCE_DOMAIN = Pattern.compile("salesforce|documentforce|visualforce|cloudforce|force\\.com");
    private final ValueCallback<Uri> navigateAwayFromWxCallback;

    public InAppBrowserNavigationDelegate(ValueCallback<Uri> navigateAwayCallback) {
        navigateAwayFromWxCallback = navigateAwayCallback;
    }

    public boolean handleNavigation(WebView view, Uri url) {

        if (isNavigatingToExternalLink(view, url)) {

            // With no callback, an external link is still blocked but is not reported anywhere.
            if (navigateAwayFromWxCallback != null) {
                navigateAwayFromWxCallback.onReceiveValue(url);
            }
            return true; // true == do not navigate
        }
        return false;
    }

    // Leaving the WX page for a non-Salesforce host counts as an external link
    private static boolean isNavigatingToExternalLink(WebView view, Uri url) {
        return isWxUrl(Uri.parse(view.getUrl())) && !isSalesforceUrl(url);
    }

    private static boolean isSalesforceUrl(Uri url) {
        String host = url.getHost();
        return host != null && SALESFORCE_DOMAIN.matcher(host.toLowerCase()).find();
    }

    private static boolean isWxUrl(Uri url) {
        String path = url.getPath();
        return path != null && path.toLowerCase().contains(InAppBrowser.WX_PAGE);
    }
}
