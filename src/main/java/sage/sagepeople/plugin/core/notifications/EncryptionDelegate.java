/*
 * Performs the two decryption steps EncryptionService asks for: RSA with PKCS1 padding to unwrap a
 * Base64 secret using a keystore private key, and AES-CBC with PKCS5 padding to turn payload bytes
 * into UTF-8 text. Every exception caught here passes through handleException, which always throws
 * one of EncryptionService's exception subclasses. A null key or empty secret yields null without
 * throwing.
 */
package sage.sagepeople.plugin.core.notifications;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionDelegate implements EncryptionService.IEncryptionDelegate {
    private static final String AES_CBC_CIPHER = "AES/CBC/PKCS5Padding";
    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

    @Override
    public byte[] decryptWithRSABytes(PrivateKey key, String encrypted) throws EncryptionService.EncryptionException {
        return decryptWithPrivateKey(key, encrypted, RSA_PKCS1);
    }

    private byte[] decryptWithPrivateKey(PrivateKey privateKey, String encrypted, String algorithmString)
            throws EncryptionService.EncryptionException {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the cipher.
        if ((privateKey == null) || TextUtils.isEmpty(encrypted)){
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(algorithmString);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Malformed Base64 throws IllegalArgumentException, which handleException turns into
            // UnexpectedError.
            byte[] decrypted = Base64.decode(encrypted.getBytes(), Base64.NO_WRAP|Base64.NO_PADDING);
            return cipher.doFinal(decrypted);
        } catch (Exception e) {
            handleException(e);
            // Never reached, because handleException always throws; Java cannot tell that, so a
            // return is still needed.
            return null;
        }
    }

    /**
     * A missing algorithm or padding maps to EncryptionUnavailable and a rejected key to KeyError;
     * anything else, such as BadPaddingException from the wrong RSA key or an IV of the wrong
     * length, becomes UnexpectedError.
     */
    private void handleException(Exception exception) throws EncryptionService.EncryptionException {
        if (exception instanceof NoSuchAlgorithmException || exception instanceof NoSuchPaddingException) {
            throw new EncryptionService.EncryptionUnavailable(exception.getMessage(), exception);
        } else if (exception instanceof InvalidKeyException) {
            throw new EncryptionService.KeyError(exception.getMessage(), exception);
        } else {
            throw new EncryptionService.UnexpectedError(exception.getMessage(), exception);
        }
    }

    @Override
    public String decryptBytes(byte[] cipherText, byte[] key, byte[] cipherInitialisationVector) throws EncryptionService.EncryptionException {
        Cipher cipher = getDecryptingCipher(key, cipherInitialisationVector);
        if (cipher == null)
            return null;

        try {
            // A null cipherText fails here inside the try, so it also surfaces as UnexpectedError.
            byte[] decrypted = cipher.doFinal(cipherText, 0, cipherText.length);
            return new String(decrypted, 0, decrypted.length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            handleException(e);
            return null;
        }
    }

    private Cipher getDecryptingCipher(byte[] key, byte[] cipherInitialisationVector) throws EncryptionService.EncryptionException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(AES_CBC_CIPHER);
            // The IV must be 16 bytes and the key 16, 24 or 32 bytes; a bad key length raises
            // InvalidKeyException, which becomes KeyError.
            cipher.init(
                        Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key,cipher.getAlgorithm()),
                        new IvParameterSpec(cipherInitialisationVector));
        } catch (Exception exception) {
            handleException(exception);
            return null;
        }
        return cipher;
    }


}
