/*
 * Keeps a 4096-bit RSA key pair in the Android keystore under one alias, exports its public key as
 * Base64 text, and uses the private key to decrypt push notification data. The pair is created on
 * first request for either key. For a data map flagged as encrypted, the RSA-wrapped secret is
 * unwrapped through the delegate into 32 bytes, split into an AES key and IV, and used to decrypt
 * the Base64 content in place. A failed decryption leaves the content as it was. The single
 * instance is created on first getInstance call.
 */
package sage.sagepeople.plugin.core.notifications;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

public class EncryptionService {
    private static final String RSA = KeyProperties.KEY_ALGORITHM_RSA;
    static final String CONTENT_KEY = "content";
    private static final String SECRET_KEY = "secret";
    private static final String IS_ENCRYPTED_KEY = "encrypted";

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String PUSH_ENCRYPTION_KEYS_STORAGE_KEY ="push_notifications_key";
    private static EncryptionService INSTANCE;
    private final IEncryptionDelegate encryptionDelegate;
    private static final int RSA_KEY_LENGTH = 4096;
    private final KeyStore keyStore;

    private EncryptionService(KeyStore keyStore, IEncryptionDelegate encryptionDelegate) {
        this.keyStore = keyStore;
        this.encryptionDelegate = encryptionDelegate;
    }

    /**
     * Returns null when the keystore cannot be opened or loaded; INSTANCE then stays null, so the
     * next call tries again.
     */
    public static EncryptionService getInstance() {
        if (INSTANCE == null) {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                // The Android keystore must be loaded, with a null parameter, before any alias can
                // be looked up.
                keyStore.load(null);
                INSTANCE = new EncryptionService(keyStore, new EncryptionDelegate());
            } catch (Exception e) {
                // leaving instance null, so callers get null
            }
        }
        return INSTANCE;
    }

    /**
     * Generates the key pair first when none exists under the alias.
     */
    public String getRSAPublicString() throws EncryptionException {
        //Ensure we have RSA keys
        return getRSAPublicString(PUSH_ENCRYPTION_KEYS_STORAGE_KEY);
    }

    /**
     * After deletion the next key request creates a new pair, so content encrypted for the old
     * public key can no longer be decrypted.
     */
    public void clearKeys() throws EncryptionUnavailable {
        try {
            if (keyStore.containsAlias(PUSH_ENCRYPTION_KEYS_STORAGE_KEY)) {
                keyStore.deleteEntry(PUSH_ENCRYPTION_KEYS_STORAGE_KEY);
            }
        } catch (KeyStoreException e) {
            throw new EncryptionUnavailable("Key store not available: " + e.getMessage());
        }
    }

    private String getRSAPublicString(String keysAlias) throws EncryptionException{
        return getPublicKeyString(RSA, keysAlias, RSA_KEY_LENGTH);
    }

    private String getPublicKeyString(String algorithm, String keysAlias, int keyLength) throws EncryptionException {
        PublicKey key = getPublicKey(algorithm, keysAlias, keyLength);
        if (key != null) {
            // getEncoded returns the standard encoded public key, and these flags give one line of
            // Base64 with no trailing '=' characters.
            return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return null;
    }

    private PublicKey getPublicKey(String algorithm, String keysAlias, int keyLength) throws EncryptionException {
        createKeysIfNecessary(algorithm, keysAlias, keyLength);
        try {
            return keyStore.getCertificate(keysAlias).getPublicKey();
        } catch (KeyStoreException e) {
            throw new EncryptionUnavailable("Key store not available: " + e.getMessage());
        }
    }

    private void createKeysIfNecessary(String algorithm, String keysAlias, int keyLength) throws EncryptionException {
        try {
            // An existing entry is reused as is; the algorithm and length arguments only matter
            // when a pair is first generated.
            if (!keyStore.containsAlias(keysAlias)) {

                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, ANDROID_KEYSTORE);
                // The key allows decryption with PKCS1 padding only, which matches the
                // transformation EncryptionDelegate uses; a different padding there would be
                // rejected when the cipher is initialised.
                KeyGenParameterSpec.Builder paramsBuilder = new KeyGenParameterSpec.Builder(
                        keysAlias,
                        KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                                    .setKeySize(keyLength)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // This setter only exists from API 28, hence the version check.
                    paramsBuilder.setIsStrongBoxBacked(false);
                }

                KeyGenParameterSpec spec = paramsBuilder.build();

                generator.initialize(spec);
                generator.generateKeyPair();
            }
        } catch (KeyStoreException e) {
            throw new EncryptionUnavailable("Key store not available: " + e.getMessage());
        } catch (Exception e) {
            // Generator failures, such as an unsupported algorithm or an invalid spec, become
            // UnexpectedError.
            throw new UnexpectedError("Error getting keys for algorithm " + algorithm + ": " + e.getMessage(), e);
        }
    }

    /**
     * Mutates the map it is given and returns it. For example, {encrypted: "true", secret: S,
     * content: C} loses secret, and C is replaced with the decrypted text; if the flag is absent
     * or not "true" (case ignored), the map comes back untouched, secret included.
     */
    public Map<String, String> decryptMessage(Map<String, String> data) {
        // if not encrypted then return as is
        if (!data.containsKey(IS_ENCRYPTED_KEY) || !Boolean.parseBoolean(data.get(IS_ENCRYPTED_KEY))) {
            return data;
        }
        // if there's no secret then it can't be decrypted
        String secret = data.get(SECRET_KEY);
        if (secret == null) {
            return data;
        }
        // The secret is removed whenever it is present, even if content is missing or decryption
        // fails.
        data.remove(SECRET_KEY);
        if (!data.containsKey(CONTENT_KEY)) {
            return data;
        }
        String encryptedContent = data.get(CONTENT_KEY);
        String decryptedContent = decryptPayload(secret, encryptedContent);
        if (decryptedContent != null) {
            data.put(CONTENT_KEY, decryptedContent);
        }
        return data;
    }

    /**
     * Returns null on any EncryptionException, on a missing key or content, or when a step yields
     * null.
     */
    private String decryptPayload(String secret, String encryptedContent) {
        // if there's no encrypted content to decrypt, then return
        if (encryptedContent == null) {
            return null;
        }
        try {
            // Get RSA private key
            PrivateKey privateKey = getRSAPrivateKey();
            // if RSA key is unavailable, then return
            if (privateKey == null) {
                return null;
            }
            // Decrypt AES key using supplied secret and RSA private key
            byte[] aesKey = encryptionDelegate.decryptWithRSABytes(privateKey, secret);
            // if AES key cannot be retrieved return
            if (aesKey == null) {
                return null;
            }
            // AES key is a combination of the cipher key (first 16 bytes) and the initialisation vector (next 16 bytes)
            // get the cipher key and extract the IV
            byte[] aesCipherKey = new byte[16];
            // The unwrapped secret must be at least 32 bytes; bytes 0 to 15 become the AES key,
            // bytes 16 to 31 the IV, and any further bytes are ignored.
            System.arraycopy(aesKey, 0, aesCipherKey, 0, 16);
            byte[] aesCipherIV = new byte[16];
            System.arraycopy(aesKey, 16, aesCipherIV, 0, 16);

            // decode the encryptedContent byte array
            byte[] encryptedContentBytes = Base64.decode(encryptedContent, Base64.DEFAULT);
            if (encryptedContentBytes == null) {
                return null;
            }
            // extract the cipher key and IV and pass it to the delegate to decrypt the payload.
            return encryptionDelegate.decryptBytes(encryptedContentBytes, aesCipherKey, aesCipherIV);
        } catch (EncryptionService.EncryptionException e) {
            return null;
        }
    }

    private PrivateKey getRSAPrivateKey() throws EncryptionException {
        return getRSAPrivateKey(PUSH_ENCRYPTION_KEYS_STORAGE_KEY);
    }

    /**
     * Generates the key pair for this alias first if none exists.
     */
    public PrivateKey getRSAPrivateKey(String keysAlias) throws EncryptionException {
        return getPrivateKey(RSA, keysAlias, RSA_KEY_LENGTH);
    }

    private PrivateKey getPrivateKey(String algorithm, String keysAlias, int rsaKeyLength) throws EncryptionException {
        createKeysIfNecessary(algorithm, keysAlias, rsaKeyLength);
        try {
            // Android keystore entries carry no password, so null is passed.
            return (PrivateKey) keyStore.getKey(keysAlias, null);
        } catch (Exception e) {
            throw new EncryptionUnavailable("Key store not available: " + e.getMessage());
        }
    }

    /**
     * Both methods return null when there is nothing to decrypt and throw an EncryptionException
     * subclass on failure.
     */
    public interface IEncryptionDelegate {
        byte[] decryptWithRSABytes(PrivateKey key, String encrypted) throws EncryptionException;
        String decryptBytes(byte[] cipherText, byte[] key, byte[] cipherInitialisationVector) throws EncryptionException;
    }

    /**
     * Base type for the three failure kinds below; its constructors are package-private.
     */
    abstract static class EncryptionException extends Exception {
        EncryptionException(String message) {
            super(message);
        }
        EncryptionException(String message, Throwable source) {
            super(message, source);
        }
    }

    /**
     * Raised when the keystore or a cipher algorithm or padding is not available.
     */
    public static class EncryptionUnavailable extends EncryptionException {
        public EncryptionUnavailable(String message) {
            super(message);
        }
        public EncryptionUnavailable(String message, Throwable source) {
            super(message, source);
        }
    }

    /**
     * Raised when a cipher rejects the key it was given.
     */
    public static class KeyError extends EncryptionException {
        public KeyError(String message, Throwable source) {
            super(message, source);
        }
    }

    /**
     * Raised for any failure not covered by the other two kinds.
     */
    public static class UnexpectedError extends EncryptionException {
        public UnexpectedError(String message, Throwable source) {
            super(message, source);
        }
    }
}
