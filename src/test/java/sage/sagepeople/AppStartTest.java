/*
 * Robolectric tests of app start-up. One test launches MainActivity through Host and checks that
 * its window is marked secure. It then checks that each method channel and the browser view
 * factory answer a call sent as the Dart side would send it. The other test sends a view link to
 * DeepLinkActivity and checks the intent it forwards to MainActivity. Each test builds its own
 * activity, so no state passes between them.
 */
package sage.sagepeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchedMainActivityIsSecureAndEveryChannelAnswers() {
        // Try-with-resources closes the controller when the test ends. launch also installs the
        // test keystore and clears FileProvider's folder cache before building the activity.
        try (ActivityController<MainActivity> controller = Host.launch()) {
            MainActivity activity = controller.get();
            // Masking the window flags with FLAG_SECURE gives zero only when the flag is absent.
            assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

            // Missing or bad arguments make each handler answer with its own error code. That
            // shows the call reached the handler behind that channel and was not dropped.
            assertEquals("secure_storage_invalid_arguments", Host.call(activity, "com.sage.people/secureStorage", "get", null).errorCode);
            assertEquals("translations_set_failed", Host.call(activity, "com.sage.people/translations", "set", null).errorCode);
            assertEquals("files_bad_data", Host.call(activity, "com.sage.people/files", "openFile", Host.map()).errorCode);
            // No notification started the app, so initialMessage succeeds with a null value
            // instead of an error.
            DartExecutor.Reply initialMessage = Host.call(activity, "com.sage.people/notifications", "initialMessage", null);
            assertTrue(initialMessage.answered && initialMessage.errorCode == null && initialMessage.value == null);
            // An unknown method reaches the plugin, which answers it as not implemented.
            assertTrue(Host.call(activity, "com.sage.people/notifications", "unknown", null).notImplemented);

            // A platform-view create for the browser view type must answer with the requested id,
            // 1, which shows a factory is registered under that type.
            DartExecutor.Reply view = Host.call(activity, "flutter/platform_views", "create",
                    Host.map("id", 1, "viewType", "com.sage.people/browser_view", "params", Host.map()));
            assertEquals(1, view.value);
        }
    }

    @Test
    public void deepLinkIsForwardedToMainActivity() {
        Uri link = Uri.parse("sagepeople://callback?code=1");
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        // setup runs the activity through create, start and resume, and the link is forwarded
        // during that run.
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getData());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // CLEAR_TOP makes an existing MainActivity in the task come to the top, clearing what is
        // above it, instead of a second one being stacked.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // No MainActivity below it to clear, so the forwarder must finish itself.
        assertTrue(activity.isFinishing());
    }
}
