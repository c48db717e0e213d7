/*
 * Declares the user-facing strings that callers read: error messages, app-chooser prompts, a
 * download progress message, and the notification channel name and description.
 */
package sage.sagepeople.plugin.core.shared;

public interface LocalisationsProvider {
    String getCreateFileFailedErrorMessage();

    String getDownloadFailedErrorMessage();

    String getGenericErrorMessage();

    String getDownloadingFileMessage();

    String getAppSelectorUploadMessage();

    String getAppSelectorOpenFile();

    String getCannotOpenFileErrorMessage();

    String getNoAppUploadError();

    String getResourceNotAvailable();

    String getDefaultNotificationsChannelName();

    String getDefaultNotificationsChannelDescription();
}
