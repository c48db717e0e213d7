/*
 * Incoming method names for the notifications channel; NotificationsPlugin dispatches on them and
 * answers any other name with notImplemented.
 */
package sage.sagepeople.plugin.events;

public final class NotificationEvents {
    public static final String initialMessage = "initialMessage";
    public static final String notificationsEnabled = "notificationsEnabled";
    public static final String goToSettings = "goToSettings";
    public static final String clearKeys = "clearKeys";
    public static final String generateRSAPublicKey = "generateRSAPublicKey";
}
