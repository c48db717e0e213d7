/*
 * Receives page-start and selected HTTP error events from the in-app browser.
 */
package sage.sagepeople.plugin.core.inappbrowser;

public interface IInAppBrowserRaisedEventsDelegate {
    void navigatedTo(String location);
    void errorResponse(String failureLocation, int statusCode, String statusMessage);
}
