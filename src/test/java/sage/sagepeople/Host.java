package sage.sagepeople;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
        // Installed before the activity is built, so the provider is in place when MainActivity
        // starts.
        AndroidKeyStoreProvider.install();
        // Each test is a new process with new app folders, but the sandbox keeps FileProvider's
        // cache of the folders it resolved for an earlier test.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Another app on the device whose activity answers the filter. */
    static void installApp(Activity activity, String name, IntentFilter filter) throws Exception {
        // Made-up package names; the name argument only keeps the components apart.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        // startActivity resolves implicit intents with CATEGORY_DEFAULT, so a filter lacking it
        // would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Sends a call as Dart does and waits for its reply, running the main looper meanwhile. */
    static DartExecutor.Reply call(MainActivity activity, String channel, String method, Object arguments) {
        return await(dart(activity).send(channel, method, arguments));
    }

    static DartExecutor.Reply await(DartExecutor.Reply reply) {
        waitFor(() -> reply.answered);
        return reply;
    }

    /** Runs the main looper until the condition holds, as the app's threads post their work to it. */
    static void waitFor(BooleanSupplier condition) {
        // Waits at most two minutes. On timeout it returns quietly, and the caller's assertion
        // then fails.
        long end = System.currentTimeMillis() + 120_000;
        // Idles once before the first check, so work already posted still runs even when the
        // condition holds at once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A JSON value as Dart's standard codec would carry it. */
    static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            // keys() returns an Iterator; the method reference turns it into an Iterable for the
            // loop.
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
        // JSONObject.NULL becomes Java null, which is how the codec carries a JSON null.
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * A push payload as the sender makes it: a fresh AES key and IV, RSA-PKCS1-encrypted to the
     * app's public key as the secret, and the AES-CBC encrypted JSON as the content.
     */
    static Map<String, String> encryptedPayload(String publicKey, String json) throws Exception {
        // 32 random bytes: bytes 0–15 are the AES-128 key and bytes 16–31 are the IV.
        byte[] keyAndIv = new byte[32];
        new SecureRandom().nextBytes(keyAndIv);
        PublicKey rsa = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher secret = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        secret.init(Cipher.ENCRYPT_MODE, rsa);
        Cipher content = Cipher.getInstance("AES/CBC/PKCS5Padding");
        content.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
        Map<String, String> payload = new HashMap<>();
        payload.put("encrypted", "true");
        // The RSA secret holds all 32 bytes, the key followed by the IV.
        payload.put("secret", Base64.getEncoder().encodeToString(secret.doFinal(keyAndIv)));
        payload.put("content", Base64.getEncoder().encodeToString(content.doFinal(json.getBytes("UTF-8"))));
        return payload;
    }

    /**
     * Arguments pair up as key, value. An odd count throws, a non-String key fails the cast, and a
     * repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
