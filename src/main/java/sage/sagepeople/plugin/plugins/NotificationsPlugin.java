/*
 * Bridges push notifications and the Flutter side over the notifications channel. Foreground
 * notifications come in through PushNotificationsBroadcaster and are pushed to Dart as
 * foregroundNotification. A tapped notification, found in the launch intent on attach or in a new
 * intent, is pushed as notificationOpenedApp and also kept in initialMessage for a later
 * initialMessage call. Incoming calls also report whether notifications are enabled, open the
 * app's notification settings, and clear or produce encryption keys through EncryptionService.
 * Activity-dependent calls rely on mainActivity, which is set on attach and cleared on detach.
 */
package sage.sagepeople.plugin.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import sage.sagepeople.plugin.core.notifications.EncryptionService;
import sage.sagepeople.plugin.core.notifications.MessageDetails;
import sage.sagepeople.plugin.core.notifications.PushNotificationsBroadcaster;
import sage.sagepeople.plugin.core.notifications.PushNotificationsReceiver;
import sage.sagepeople.plugin.events.NotificationEvents;

public class NotificationsPlugin implements FlutterPlugin,
        MethodChannel.MethodCallHandler, PushNotificationsBroadcaster.NotificationListener,
        PluginRegistry.NewIntentListener, ActivityAware {
    private MethodChannel methodChannel;
    /**
     * The last tapped message seen; read and cleared by initialMessage() and kept across activity
     * detaches.
     */
    private MessageDetails initialMessage;
    private Activity mainActivity;
    /**
     * May be null when passed to the package constructor; the key calls check for that.
     */
    private final EncryptionService encryptionService;

    static final String METHOD_CHANNEL_IDENTIFIER = "com.sage.people/notifications";
    /**
     * Method names this plugin invokes on the Dart side.
     */
    static final String FOREGROUND_NOTIFICATION = "foregroundNotification";
    static final String NOTIFICATION_OPENED_APP = "notificationOpenedApp";

    public NotificationsPlugin() {
        this(EncryptionService.getInstance());
    }

    NotificationsPlugin(EncryptionService encryptionService) {
        this.encryptionService = encryptionService;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case NotificationEvents.initialMessage:
                initialMessage(result);
                break;
            case NotificationEvents.clearKeys:
                clearKeys(result);
                break;
            case NotificationEvents.generateRSAPublicKey:
                generateRSAPublicKey(result);
                break;
            case NotificationEvents.notificationsEnabled:
                notificationsEnabled(result);
                break;
            case NotificationEvents.goToSettings:
                goToSettings(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onNotificationReceived(MessageDetails messageDetails) {
        // This listener is registered in onAttachedToEngine after methodChannel is created, and
        // cancelled on engine detach before it is nulled.
        methodChannel.invokeMethod(FOREGROUND_NOTIFICATION, messageDetails.toMap());
    }

    /**
     * Returns a stored tapped message, else one from the launch intent, then clears the stored one
     * and the payload of the intent the activity keeps, so it is delivered only once.
     */
    private void initialMessage(MethodChannel.Result result) {
        MessageDetails message = this.initialMessage;
        if (message == null) {
            Intent mainActivityIntent = getMainActivityIntent();
            if (mainActivityIntent != null) {
                message = getMessageDetails(mainActivityIntent);
            }
        }
        // For example, with nothing stored and a launch intent carrying SELECT_NOTIFICATION and a
        // payload, that payload is returned and then removed, so a second call returns null.
        this.initialMessage = null;
        // Read again because the launch intent's payload is cleared even when the stored message
        // was the one returned.
        Intent deliveredIntent = getMainActivityIntent();
        if (deliveredIntent != null) {
            deliveredIntent.removeExtra(PushNotificationsReceiver.PAYLOAD);
        }
        if (message != null) {
            result.success(message.toMap());
        } else {
            result.success(null);
        }
    }

    private void notificationsEnabled(MethodChannel.Result result) {
        // Needs an attached activity, since mainActivity is null before attach and after detach.
        boolean enabled = NotificationManagerCompat.from(mainActivity).areNotificationsEnabled();
        result.success(enabled);
    }

    private void goToSettings(MethodChannel.Result result) {
        Intent settingsIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 we will use old deprecated way to open Settings
            settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, mainActivity.getPackageName());
        } else {
            settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra("app_package", mainActivity.getPackageName());
            settingsIntent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);
        }

        mainActivity.startActivity(settingsIntent);
        // Success means only that the settings screen was started, not that any setting changed.
        result.success(null);
    }

    private void clearKeys(MethodChannel.Result result) {
        // Any exception from clearKeys is mapped by handleError.
        if (encryptionService != null) {
            try {
                encryptionService.clearKeys();
                result.success(null);
            } catch(Exception e) {
                handleError(e, result);
            }
        } else {
            MessagingErrors.ENCRYPTION_UNAVAILABLE_ERROR.record(result);
        }
    }

    private void generateRSAPublicKey(MethodChannel.Result result) {
        if (encryptionService != null) {
            // Key retrieval runs on a new thread so the calling thread is not held, and each
            // outcome is posted back to the main looper before replying.
            new Thread(() -> {
                try {
                    String publicKey = encryptionService.getRSAPublicString();
                    runOnMainThread(() -> result.success(publicKey));
                } catch(Exception e) {
                    runOnMainThread(() -> handleError(e, result));
                }
            }).start();
        } else {
            MessagingErrors.ENCRYPTION_UNAVAILABLE_ERROR.record(result);
        }
    }

    private void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * EncryptionUnavailable maps to the fixed unavailable error; any other exception becomes an
     * unexpected error carrying its message, which may be null.
     */
    private void handleError(Exception e, MethodChannel.Result result) {
        if (e instanceof EncryptionService.EncryptionUnavailable) {
            MessagingErrors.ENCRYPTION_UNAVAILABLE_ERROR.record(result);
        } else {
            MessagingErrors.unexpectedError(e.getMessage()).record(result);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL_IDENTIFIER);
        // The listener is registered after the channel is created, since onNotificationReceived
        // uses the channel.
        PushNotificationsBroadcaster.getInstance().registerListener(this);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        // Cancelled before methodChannel is set to null, mirroring the order in
        // onAttachedToEngine.
        PushNotificationsBroadcaster.getInstance().cancelListener(this);
        methodChannel = null;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // True only for a SELECT_NOTIFICATION intent that carries a payload.
        boolean messageTapped = handleMessageTappedIntent(intent);
        if (messageTapped && mainActivity != null) {
            // Making the tapped intent the activity's current one lets getMainActivityIntent see
            // it, and lets initialMessage later strip its payload.
            mainActivity.setIntent(intent);
        }
        return messageTapped;
    }

    private boolean handleMessageTappedIntent(Intent intent) {
        MessageDetails message = getMessageDetails(intent);
        if (message != null) {
            // The message is both stored and pushed at once, so Dart can get it from the
            // notificationOpenedApp call or from a later initialMessage call.
            initialMessage = message;
            methodChannel.invokeMethod(NOTIFICATION_OPENED_APP, message.toMap());
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        binding.addOnNewIntentListener(this);
        mainActivity = binding.getActivity();
        // check if we were loaded from an intent
        Intent mainActivityIntent = getMainActivityIntent();
        if (mainActivityIntent != null) {
            // A launch from a tapped notification is handled at attach, which pushes
            // notificationOpenedApp on the channel set up in onAttachedToEngine.
            handleMessageTappedIntent(mainActivityIntent);
        }
    }

    private MessageDetails getMessageDetails(Intent intent) {
        // A payload on any other action is ignored, and null is returned.
        if (PushNotificationsReceiver.SELECT_NOTIFICATION.equals(intent.getAction())) {
            return intent.getParcelableExtra(PushNotificationsReceiver.PAYLOAD);
        }
        return null;
    }

    private Intent getMainActivityIntent() {
        // Returns null without an activity, intent or extras, or when the launch came from
        // recents; the masked flags equal FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY only when that bit
        // is set.
        if (mainActivity == null ||
                mainActivity.getIntent() == null ||
                mainActivity.getIntent().getExtras() == null ||
                // we have already delivered this intent, don't repeat it
                (mainActivity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            return null;
        }
        return mainActivity.getIntent();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the activity is dropped; a stored initialMessage stays for the next call.
        mainActivity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Unlike onAttachedToActivity, reattach does not re-check the intent for a tapped
        // notification, so a config change does not push it again.
        binding.addOnNewIntentListener(this);
        mainActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        mainActivity = null;
    }

    /**
     * The unavailable error is shared, while unexpectedError builds a new error per call with the
     * given message under one fixed code.
     */
    static final class MessagingErrors {
        private static final String UNEXPECTED_ENCRYPTION_ERROR_CODE = "messaging_unexpected_error";
        private static final String ENCRYPTION_NOT_AVAILABLE_ERROR_CODE = "messaging_encryption_unavailable";
        private static final String ENCRYPTION_NOT_AVAILABLE_ERROR = "Encryption not available";

        static final PlatformError ENCRYPTION_UNAVAILABLE_ERROR = new PlatformError(ENCRYPTION_NOT_AVAILABLE_ERROR_CODE, ENCRYPTION_NOT_AVAILABLE_ERROR);

        static PlatformError unexpectedError(String message) {
            return new PlatformError(UNEXPECTED_ENCRYPTION_ERROR_CODE, message);
        }
    }
}
