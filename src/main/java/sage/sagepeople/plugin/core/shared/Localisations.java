package sage.sagepeople.plugin.core.shared;

import java.lang.reflect.Field;
import java.util.Map;

public class Localisations implements LocalisationsProvider {
    /**
     * One shared instance, so translations set once apply to every caller, including the
     * notification channel text.
     */
    private static final Localisations instance = new Localisations();

    private String createFileFailedErrorMessage = "Failed to create temporary file, check available space and try again";
    private String downloadFailedErrorMessage = "Failed to download file, please try again";
    private String genericErrorMessage = "Something went wrong, please try again";
    private String downloadingFileMessage = "Downloading file";
    private String appSelectorUploadMessage = "Please pick an app to upload the file";
    private String appSelectorOpenFile = "Please pick an app to select the file";
    /**
     * Holds a format placeholder for the file extension, so any translation must keep %1$s.
     */
    private String cannotOpenFileErrorMessage = "No app was found to open the file (.%1$s)";
    private String noAppUploadError = "No app was found to select the file";
    private String resourceNotAvailable = "Resource not available, please try again after refresh";
    private String defaultNotificationsChannelName = "Action notifications";
    /**
     * Used as the user-visible channel description shown in system settings.
     */
    private String defaultNotificationsChannelDescription = "Action notifications relate to your actions, requests, and approvals in Sage People.";

    private Localisations() {
    }

    public static Localisations getInstance() {
        return instance;
    }

    /**
     * Retrieve error message for failing to create a temporary file to save the attachment in
     */
    @Override
    public String getCreateFileFailedErrorMessage() {
        return createFileFailedErrorMessage;
    }

    /**
     * Retrieve message when a download attempt is unsuccessful
     */
    @Override
    public String getDownloadFailedErrorMessage() {
        return downloadFailedErrorMessage;
    }

    /**
     * Retrieve generic error message for various errors
     */
    @Override
    public String getGenericErrorMessage() {
        return genericErrorMessage;
    }

    /**
     * Retrieve message for when a download attempt is in progress
     */
    @Override
    public String getDownloadingFileMessage() {
        return downloadingFileMessage;
    }

    /**
     * Retrieve message for when user is shown the app selector chooser for uploading files
     */
    @Override
    public String getAppSelectorUploadMessage() {
        return appSelectorUploadMessage;
    }

    /**
     * Retrieve message for when user is shown the app selector chooser for selecting files
     */
    @Override
    public String getAppSelectorOpenFile() {
        return appSelectorOpenFile;
    }

    /**
     * Retrieve the error message when no app was found to open a file
     */
    @Override
    public String getCannotOpenFileErrorMessage() {
        return cannotOpenFileErrorMessage;
    }

    /**
     * Retrieve the error message when no app was found to select a file
     */
    @Override
    public String getNoAppUploadError() {
        return noAppUploadError;
    }

    /**
     * Retrieve the error message when user tried to ping a resource that is currently not available.
     */
    @Override
    public String getResourceNotAvailable() {
        return resourceNotAvailable;
    }

    /**
     * Retrieve the name of the Action notification channel for actions, requests, and approvals
     */
    @Override
    public String getDefaultNotificationsChannelName() {
        return defaultNotificationsChannelName;
    }

    /**
     * Retrieve the description of the Action notification channel for actions, requests, and approvals
     */
    @Override
    public String getDefaultNotificationsChannelDescription() {
        return defaultNotificationsChannelDescription;
    }

    /**
     * Overwrites any field whose name matches a map key, using reflection; null values and unknown
     * keys leave the current text in place. The static instance field is also declared here, so a
     * matching key would be written to it too.
     */
    public void setTranslations(Map<String, String> translations) {
        for (Field field : this.getClass().getDeclaredFields()) {
            try {
                if (translations.get(field.getName()) != null) {
                    field.set(this, translations.get(field.getName()));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
