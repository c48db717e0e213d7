package sage.sagepeople;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.keystore.AndroidKeyStoreProvider;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Plays what surrounds the app: the device (its keystore), Android launching MainActivity, and
 * the Dart side calling the channels.
 */
final class Host {
    private Host() {
    }

    static ActivityController<MainActivity> launch() {
        AndroidKeyStoreProvider.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Sends a call as Dart does and waits for its reply, running the main looper meanwhile. */
    static DartExecutor.Reply call(MainActivity activity, String channel, String method, Object arguments) {
        return await(dart(activity).send(channel, method, arguments));
    }

    static DartExecutor.Reply await(DartExecutor.Reply reply) {
        long end = System.currentTimeMillis() + 120_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!reply.answered && System.currentTimeMillis() < end) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON value as Dart's standard codec would carry it. */
    static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (String key : (Iterable<String>) object::keys) {
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
