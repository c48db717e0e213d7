package sage.sagepeople.plugin.core.notifications;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sage.sagepeople.plugin.core.shared.Localisations;
import sage.sagepeople.plugin.core.shared.LocalisationsProvider;

/**
 * This class is a BroadcastReceiver that handles data-only messages sent from FCM. Once a message
 * is received and decrypted, if the application is in foreground, the message is broadcast to the listeners.
 * If the application is in background, the message is displayed in a notification.
 */
public class PushNotificationsReceiver extends BroadcastReceiver {

    private final PushNotificationsBroadcaster pushNotificationsBroadcaster;
    private static final LocalisationsProvider localisationProvider = Localisations.getInstance();

    /**
     * Shared by every receiver instance and only increased, so ids stay distinct for the life of
     * the process; it starts from the clock, so a new process does not reuse the ids of shown
     * notifications.
     */
    private static int id = (int) System.currentTimeMillis();
    private static final int DEFAULT_COLOR = Color.rgb(0, 121, 204);
    private static final String CHANNEL_ID = "default_sage_people_channel";
    public static final String SELECT_NOTIFICATION = "sage.people.notification_selected";
    private static final String ICON = "ic_sageicon";
    private static final String GCM_NOTIFICATION_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String DRAWABLE = "drawable";
    public static final String FROM = "from";
    public static final String PAYLOAD = "payload";

    // Keys reserved by FCM
    public static final String RESERVED_PREFIX = "google.";
    public static final String NOTIFICATION_RESERVED_PREFIX = "gcm.";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String COLLAPSE_KEY = "collapse_key";

    /**
     * Package-private so another broadcaster can be passed in; the system uses the public
     * no-argument constructor.
     */
    PushNotificationsReceiver(PushNotificationsBroadcaster pushNotificationsBroadcaster) {
        this.pushNotificationsBroadcaster = pushNotificationsBroadcaster;
    }

    public PushNotificationsReceiver() {
        this(PushNotificationsBroadcaster.getInstance());
    }

    private static Intent getLaunchIntent(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // CLEAR_TOP brings an already running launch activity forward instead of stacking a second
        // copy when the notification is tapped.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return launchIntent;
    }

    /**
     * FCM prepends some keys with "google." or "gcm."; we remove any keys with this prefix as these are used
     * by FCM internally. System keys are also filtered out.
     *
     * @param data The data to filter out
     * @return A Map with only the developer defined values from the FCM payload.
     */
    private static Map<String, String> extractDeveloperDefinedPayload(Bundle data) {

        Map<String, String> filteredPayload = new HashMap<>();

        for (String key : data.keySet()) {

            Object value = data.get(key);
            if (!(value instanceof String)) {
                continue;
            }
            String stringValue = (String) value;

            // Reserved FCM keys and system keys are skipped so only developer keys reach
            // decryption; non-string values were already skipped above.
            if (key.startsWith(RESERVED_PREFIX) ||
                    key.startsWith(NOTIFICATION_RESERVED_PREFIX) ||
                    key.equals(FROM) ||
                    key.equals(MESSAGE_TYPE) ||
                    key.equals(COLLAPSE_KEY)) {
                continue;
            }

            filteredPayload.put(key, stringValue);
        }
        return filteredPayload;
    }

    /**
     * @return true if the app is running on foreground and not locked
     */
    private static boolean isApplicationForeground(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // A missing keyguard service is treated as unlocked, while a missing activity manager or
        // process list is treated as background.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // Matches on process name equal to the package, so components running in a separate
            // named process never count as foreground.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the FCM receive action is handled; any other broadcast delivered here is ignored.
        if (GCM_NOTIFICATION_ACTION.equals(intent.getAction())) {
            Bundle data = intent.getExtras();
            if (data == null) {
                return;
            }

            Map<String, String> payload = extractDeveloperDefinedPayload(data);
            EncryptionService encryptionService = EncryptionService.getInstance();

            // With no encryption service instance the message is dropped silently, in both
            // foreground and background.
            if (encryptionService != null) {
                String decrypted = encryptionService.decryptMessage(payload).get(EncryptionService.CONTENT_KEY);

                MessageDetails messageDetails = MessageDetails.fromJSON(decrypted);
                // A notification needs body text, so messages without an alert body message are
                // dropped rather than shown or broadcast empty.
                if (messageDetails == null || messageDetails.alertBody == null || messageDetails.alertBody.message == null) {
                    return;
                }

                // A locked screen counts as background, so the user still gets a system
                // notification instead of an in-app broadcast they cannot see.
                if (isApplicationForeground(context)) {
                    pushNotificationsBroadcaster.broadcastToListeners(messageDetails);
                } else {
                    displayNotification(context, messageDetails);
                }
            }
        }
    }

    private void displayNotification(Context context, MessageDetails messageDetails) {
        // The channel must exist before notify on Android 8.0 and later, or the notification is
        // not shown; creating it again each time is allowed.
        createNotificationChannel(context);

        Intent intent = getLaunchIntent(context);
        intent.setAction(SELECT_NOTIFICATION);
        intent.putExtra(PAYLOAD, messageDetails);

        // Each notification gets a fresh request code so FLAG_UPDATE_CURRENT does not overwrite
        // the extras of an earlier pending intent; the same id is then used as the notification
        // id, so notifications never replace each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ++id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getResources().getIdentifier(ICON, DRAWABLE, context.getPackageName()))
                .setContentTitle(messageDetails.alert)
                .setColor(DEFAULT_COLOR)
                .setContentText(messageDetails.alertBody.message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        notificationManager.notify(id, builder.build());
    }

    /**
     * The Channels are unique for a package - support Android 8.0 (O)
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = localisationProvider.getDefaultNotificationsChannelName();
            // The user-visible description of the channel.
            String description = localisationProvider.getDefaultNotificationsChannelDescription();

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
