/*
 * Drives MainActivity under Robolectric along the push path. Each test launches the activity and
 * then feeds in an encrypted data message as the broadcast the device would deliver. It then
 * checks either the calls Java made on Dart, as recorded by the engine's messenger, or the
 * notifications posted to the shadow NotificationManager. In the foreground a message becomes a
 * foregroundNotification call. In the background it becomes a posted notification, and a tap on
 * that notification becomes notificationOpenedApp and, on a cold launch, a one-time
 * initialMessage.
 */
package sage.sagepeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import sage.sagepeople.plugin.core.notifications.MessageDetails;
import sage.sagepeople.plugin.core.notifications.PushNotificationsBroadcaster;
import sage.sagepeople.plugin.core.shared.Localisations;

/** Jobs 6, 7 and 8: a push received, its notification tapped, and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * Channel the app's notification methods answer on; a call on a channel no handler is set for
     * gets only a not-implemented reply.
     */
    private static final String NOTIFICATIONS = "com.sage.people/notifications";
    /**
     * Sample message whose sfdc.alertBody is itself a JSON string; the tests expect the app to
     * parse it, so Dart sees alertBody.msg "Please approve" and alertBody.data {id: 42}, while
     * alert "New request" becomes the notification title and msg its text.
     */
    private static final String MESSAGE = "{\"sfdc\":{\"badge\":1,\"uid\":\"u1\",\"alert\":\"New request\","
            + "\"alertBody\":\"{\\\"v\\\":\\\"1\\\",\\\"msg\\\":\\\"Please approve\\\",\\\"data\\\":{\\\"id\\\":\\\"42\\\"}}\","
            + "\"notifType\":\"approval\",\"nid\":\"n1\",\"oid\":\"o1\",\"type\":\"t\",\"alertTitle\":\"Title\","
            + "\"cid\":\"c1\",\"sid\":\"s1\",\"timestamp\":1700000000}}";
    /**
     * Kept so tests can deliver new intents to the running activity or destroy it and relaunch,
     * after which activity is reassigned.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Host.launch();
        activity = controller.get();
    }

    /** Sends the broadcast that FCM delivers for a data message. */
    private void receive(String json) throws Exception {
        // Asks the app for its public key first so the payload is encrypted to the key the app
        // decrypts with; the key stays the same until clearKeys, so several receive calls in one
        // test share it.
        String publicKey = (String) Host.call(activity, NOTIFICATIONS, "generateRSAPublicKey", null).value;
        // setPackage aims the broadcast at this app's own receiver only.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName());
        for (Map.Entry<String, String> entry : Host.encryptedPayload(publicKey, json).entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra("google.message_id", "0:1").putExtra("gcm.n.e", "1").putExtra("from", "123")
                .putExtra("collapse_key", "sage.sagepeople");
        activity.sendBroadcast(intent);
        // The broadcast and any work it posts run on the paused main looper; idling it lets the
        // receiver finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getCallsToDart returns a copy, so call this again after each step instead of holding an
     * earlier list.
     */
    private List<DartExecutor.Call> calls() {
        return Host.dart(activity).getCallsToDart();
    }

    /**
     * Marks the app's process as cached in the shadow ActivityManager; after this the tests expect
     * a message to be posted as a notification instead of sent to Dart.
     */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, new String[0]);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushInForegroundReachesDart() throws Exception {
        receive(MESSAGE);
        DartExecutor.Call call = calls().get(calls().size() - 1);
        assertEquals("foregroundNotification", call.method);
        Map<?, ?> message = (Map<?, ?>) call.arguments;
        assertEquals("New request", message.get("alert"));
        assertEquals("Please approve", ((Map<?, ?>) message.get("alertBody")).get("msg"));
        assertEquals(Map.of("id", "42"), ((Map<?, ?>) message.get("alertBody")).get("data"));
        // Delivery to Dart in the foreground must not also post a notification.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void listenersMayCancelThemselvesWhileNotified() throws Exception {
        // Two listeners each cancel themselves inside their callback; both must still get the
        // message, so the broadcaster has to tolerate removal while it is notifying.
        List<MessageDetails> received = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            PushNotificationsBroadcaster.getInstance().registerListener(new PushNotificationsBroadcaster.NotificationListener() {
                @Override
                public void onNotificationReceived(MessageDetails messageDetails) {
                    received.add(messageDetails);
                    PushNotificationsBroadcaster.getInstance().cancelListener(this);
                }
            });
        }
        receive(MESSAGE);
        assertEquals(2, received.size());
        // The app's own handling still reaches Dart after the listeners removed themselves.
        assertEquals("foregroundNotification", calls().get(calls().size() - 1).method);
    }

    @Test
    public void pushInBackgroundIsShownAndItsTapReachesDart() throws Exception {
        toBackground();
        // The channel name is translated to "Actions" before the first post, so the channel the
        // app creates then carries that name, as checked further down.
        Host.call(activity, "com.sage.people/translations", "set",
                Host.map("translations", Host.map("defaultNotificationsChannelName", "Actions")));
        try {
            receive(MESSAGE);
        } finally {
            // Localisations is a process-wide singleton, so the text is set back here or later
            // tests would see "Actions".
            Localisations.getInstance().setTranslations(Map.of("defaultNotificationsChannelName", "Action notifications"));
        }
        Notification notification = posted().get(0);
        assertEquals("default_sage_people_channel", notification.getChannelId());
        assertEquals("New request", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Please approve", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_sageicon, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Actions", manager.getNotificationChannel("default_sage_people_channel").getName());

        // getSavedIntent gives the intent inside the notification's PendingIntent; delivering it
        // to the running activity stands for the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        DartExecutor.Call call = calls().get(calls().size() - 1);
        assertEquals("notificationOpenedApp", call.method);
        assertEquals("New request", ((Map<?, ?>) call.arguments).get("alert"));
    }

    @Test
    public void lockedScreenCountsAsBackground() throws Exception {
        // Only the keyguard is locked and process importance is untouched, yet the message must be
        // posted and nothing sent to Dart.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        receive(MESSAGE);
        assertEquals(1, posted().size());
        assertTrue(calls().isEmpty());
    }

    @Test
    public void messageWithoutAlertBodyIsDropped() throws Exception {
        toBackground();
        // Replacing "Please approve" leaves "msg":"" and the second replace removes that pair, so
        // alertBody keeps only v and data; the second message is not JSON at all; neither posts,
        // calls Dart or throws out of receive.
        receive(MESSAGE.replace("Please approve", "").replace("\\\"msg\\\":\\\"\\\",", ""));
        receive("not json");
        assertTrue(posted().isEmpty());
        assertTrue(calls().isEmpty());
    }

    @Test
    public void launchFromTapGivesInitialMessageOnce() throws Exception {
        toBackground();
        receive(MESSAGE);
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        // The running activity is destroyed and a new one is built with the tap as its launch
        // intent, as for a cold start from a notification.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        activity = controller.get();
        // The new activity has a new engine, so its first recorded call is the one to check.
        assertEquals("notificationOpenedApp", calls().get(0).method);
        Map<?, ?> message = (Map<?, ?>) Host.call(activity, NOTIFICATIONS, "initialMessage", null).value;
        assertEquals("u1", message.get("uid"));
        // A second initialMessage call returns null: the launch message is handed out once.
        assertNull(Host.call(activity, NOTIFICATIONS, "initialMessage", null).value);
    }

    @Test
    public void onlyFreshNotificationIntentsAreReported() throws Exception {
        toBackground();
        receive(MESSAGE);
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        // Same extras but action VIEW: the running activity must not report it.
        controller.newIntent(new Intent(tap).setAction(Intent.ACTION_VIEW));
        assertTrue(calls().isEmpty());

        controller.pause().stop().destroy();
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a relaunch from recents; the old tap must not
        // be replayed either as a call or as initialMessage.
        tap.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(calls().isEmpty());
        assertNull(Host.call(activity, NOTIFICATIONS, "initialMessage", null).value);
    }

    @Test
    public void notificationSettings() {
        // The shadow reports notifications enabled until told otherwise.
        assertEquals(true, Host.call(activity, NOTIFICATIONS, "notificationsEnabled", null).value);
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(false, Host.call(activity, NOTIFICATIONS, "notificationsEnabled", null).value);

        DartExecutor.Reply reply = Host.call(activity, NOTIFICATIONS, "goToSettings", null);
        // goToSettings answers success with a null value.
        assertTrue(reply.answered && reply.value == null && reply.errorCode == null);
        // The activity it started must be this package's notification settings screen.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
