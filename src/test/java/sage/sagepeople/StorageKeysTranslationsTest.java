/*
 * Calls three of the app's channels the way Dart would, namely secure storage, translations and
 * the notification key pair, and also calls EncryptionService.decryptMessage directly. The storage
 * tests check the values returned, the error code each failure maps to, and that the stored file
 * does not hold the plain text. Each test starts from a fresh launch. Localisations and
 * EncryptionService are singletons, so texts changed in a test are set back in finally.
 */
package sage.sagepeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import sage.sagepeople.plugin.core.notifications.EncryptionService;
import sage.sagepeople.plugin.core.shared.Localisations;

/** Jobs 3, 4 and 5: secure storage, translations and push keys through their channels. */
@RunWith(RobolectricTestRunner.class)
public class StorageKeysTranslationsTest {
    private static final String STORAGE = "com.sage.people/secureStorage";
    private static final String NOTIFICATIONS = "com.sage.people/notifications";
    private static final String TRANSLATIONS = "com.sage.people/translations";
    private MainActivity activity;

    @Before
    public void launch() {
        // The controller is not kept; these tests only need the activity.
        ActivityController<MainActivity> controller = Host.launch();
        activity = controller.get();
    }

    private DartExecutor.Reply storage(String method, Object arguments) {
        return Host.call(activity, STORAGE, method, arguments);
    }

    @Test
    public void storageKeepsValuesEncrypted() throws Exception {
        assertEquals(true, storage("insert", Host.map("key", "token", "value", "plain-secret")).value);
        assertEquals("plain-secret", storage("get", Host.map("key", "token")).value);
        // For key "token" the value is expected in files/storage/token_data.txt.
        File stored = new File(activity.getFilesDir(), "storage/token_data.txt");
        // ISO-8859-1 maps every byte to one char, so any bytes decode and a plain copy of the
        // value would show up as this substring.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("plain-secret"));

        // save succeeds on an existing key as well as creating "other" below, while update needs
        // the key to exist already.
        assertEquals(true, storage("save", Host.map("key", "token", "value", "saved")).value);
        assertEquals(true, storage("update", Host.map("key", "token", "value", "updated")).value);
        assertEquals("updated", storage("get", Host.map("key", "token")).value);
        assertEquals(true, storage("save", Host.map("key", "other", "value", "new")).value);
        assertEquals(true, storage("delete", Host.map("key", "token")).value);
        assertEquals("secure_storage_key_not_found", storage("get", Host.map("key", "token")).errorCode);
        // deleteAll removes "other" too, so getting it afterwards fails.
        assertEquals(true, storage("deleteAll", null).value);
        assertEquals("secure_storage_key_not_found", storage("get", Host.map("key", "other")).errorCode);
    }

    @Test
    public void storageErrorsAreMappedToTheirCodes() {
        storage("insert", Host.map("key", "k", "value", "v"));
        // A second insert on the same key is refused, with the key named in the message.
        DartExecutor.Reply duplicate = storage("insert", Host.map("key", "k", "value", "v"));
        assertEquals("secure_storage_duplicate_key", duplicate.errorCode);
        assertEquals("Duplicate key found k", duplicate.errorMessage);

        DartExecutor.Reply missing = storage("get", Host.map("key", "missing"));
        assertEquals("secure_storage_key_not_found", missing.errorCode);
        assertEquals("Key not found missing", missing.errorMessage);
        assertEquals("secure_storage_key_not_found", storage("update", Host.map("key", "missing", "value", "v")).errorCode);
        assertEquals("secure_storage_key_not_found", storage("delete", Host.map("key", "missing")).errorCode);
        // save without a "key" entry maps to invalid arguments rather than not found.
        assertEquals("secure_storage_invalid_arguments", storage("save", Host.map("value", "v")).errorCode);

        storage("deleteAll", null);
        // deleteAll on storage already emptied is an error, not a success.
        assertEquals("secure_storage_no_keys_found", storage("deleteAll", null).errorCode);

        // Once the plugins are detached from the activity the storage handler still answers, but
        // every call maps to unexpected_error.
        activity.getFlutterEngine().getPlugins().detachFromActivity();
        assertEquals("secure_storage_unexpected_error", storage("get", Host.map("key", "k")).errorCode);
    }

    @Test
    public void translationsReplaceTheTexts() {
        Localisations localisations = Localisations.getInstance();
        String original = localisations.getDownloadingFileMessage();
        try {
            Map<String, Object> texts = Host.map("downloadingFileMessage", "Téléchargement");
            DartExecutor.Reply reply = Host.call(activity, TRANSLATIONS, "set", Host.map("translations", texts));
            assertTrue(reply.answered && reply.errorCode == null);
            assertEquals("Téléchargement", localisations.getDownloadingFileMessage());
        } finally {
            // Sets the message back to the value read before the test, since the singleton
            // outlives it.
            localisations.setTranslations(Map.of("downloadingFileMessage", original));
        }

        // Arguments with no "translations" entry.
        DartExecutor.Reply noData = Host.call(activity, TRANSLATIONS, "set", Host.map());
        assertEquals("translations_set_failed", noData.errorCode);
        assertEquals("No data for translations", noData.errorMessage);
        // A list where a map of strings is required.
        DartExecutor.Reply wrongType = Host.call(activity, TRANSLATIONS, "set", Host.map("translations", List.of("text")));
        assertEquals("Wrong data type for translations (expected Map<String, String>)", wrongType.errorMessage);
    }

    @Test
    public void publicKeyStaysUntilClearKeys() {
        String key = (String) Host.call(activity, NOTIFICATIONS, "generateRSAPublicKey", null).value;
        assertTrue(key.startsWith("MII"));
        // The same key comes back until clearKeys; after that a new pair is made.
        assertEquals(key, Host.call(activity, NOTIFICATIONS, "generateRSAPublicKey", null).value);
        assertTrue(Host.call(activity, NOTIFICATIONS, "clearKeys", null).answered);
        assertNotEquals(key, Host.call(activity, NOTIFICATIONS, "generateRSAPublicKey", null).value);
    }

    @Test
    public void decryptMessageOpensWhatWasEncryptedToThePublicKey() throws Exception {
        EncryptionService service = EncryptionService.getInstance();
        String json = "{\"sfdc\":{\"alert\":\"Hello\"}}";
        // The service is the singleton the app uses, so the payload is encrypted to its current
        // public key.
        Map<String, String> payload = Host.encryptedPayload(service.getRSAPublicString(), json);
        Map<String, String> decrypted = service.decryptMessage(payload);
        assertEquals(json, decrypted.get("content"));
        // Decryption replaces content with the plain JSON and removes the secret entry.
        assertNull(decrypted.get("secret"));

        Map<String, String> plain = new HashMap<>(Map.of("content", "{}", "secret", "s"));
        // Without an "encrypted" entry the map comes back unchanged, secret included.
        assertEquals(Map.of("content", "{}", "secret", "s"), service.decryptMessage(plain));

        Map<String, String> noSecret = new HashMap<>(Map.of("encrypted", "true", "content", "x"));
        // Marked encrypted but with no secret: content is left as given.
        assertEquals("x", service.decryptMessage(noSecret).get("content"));

        Map<String, String> noContent = Host.encryptedPayload(service.getRSAPublicString(), json);
        noContent.remove("content");
        // With content removed the secret is still consumed, leaving only the encrypted flag.
        assertEquals(Map.of("encrypted", "true"), service.decryptMessage(noContent));

        Map<String, String> broken = Host.encryptedPayload(service.getRSAPublicString(), json);
        broken.put("content", "bm90IGVuY3J5cHRlZA==");
        // Content that was not encrypted with the secret is returned as given instead of throwing.
        assertEquals("bm90IGVuY3J5cHRlZA==", service.decryptMessage(broken).get("content"));
    }
}
