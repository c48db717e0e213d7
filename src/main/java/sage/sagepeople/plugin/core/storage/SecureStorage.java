package sage.sagepeople.plugin.core.storage;

import android.content.Context;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;

/**
 * Each key is stored as its own encrypted file under files/storage, named key plus "_data.txt";
 * the key text becomes part of the file name.
 */
public class SecureStorage {

    private final Context context;

    public SecureStorage(Context context) {
        this.context = context;
    }

    /**
     * Stores the value for the given key.
     *
     * @param key   - The unique key to identify the value in storage
     * @param value - The value that will be stored encrypted in storage
     * @throws SecureStorageException - Failed to create the key
     */
    public void insert(String key, String value) throws SecureStorageException {
        try {
            EncryptedFile encryptedFile = getReferenceToEncryptedFile(key);
            // Opening output on an existing encrypted file fails with IOException, which is
            // reported here as a duplicate key.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(encryptedFile.openFileOutput()))) {
                bufferedWriter.write(value);
            }
        } catch (IOException e) {
            throw new DuplicateKeyFoundException(key, e);
        } catch (GeneralSecurityException e) {
            throw new UnexpectedError("Unexpected error trying to get " + key + ": " + e.getMessage(), e);
        }
    }

    /**
     * Inserts a unique key. If the key already exists in the store then the existing value for the key in the store will be replaced.
     *
     * @param key   - The unique key to identify the value in storage
     * @param value - The value that will be stored encrypted in storage
     * @throws SecureStorageException - Failed to create the key
     */
    public void save(String key, String value) throws SecureStorageException {
        try {
            // Deleting first lets insert succeed when a value is already stored, turning insert
            // into replace.
            delete(key);
        } catch (KeyNotFoundException ignored) {
            // there was no key to override, but that's not a problem, we are now going to insert it
        }

        insert(key, value);
    }

    /**
     * Updates the given key.
     *
     * @param key   - The unique key to identify the value in storage
     * @param value - The value that will be stored encrypted in storage
     * @throws SecureStorageException - Failed to create or update the key. Or key was not found
     */
    public void update(String key, String value) throws SecureStorageException {
        // Throws KeyNotFoundException when nothing is stored, so update never creates a new key.
        delete(key);

        try {
            EncryptedFile encryptedFile = getReferenceToEncryptedFile(key);
            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(encryptedFile.openFileOutput()))) {
                bufferedWriter.write(value);
            }
        } catch (Exception e) {
            throw new UnexpectedError("Unexpected error updating " + key + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the decrypted value for the provided key.
     *
     * @param key - The unique key to identify the value in storage
     * @return - The value for the given key
     * @throws KeyNotFoundException - If the key is not found
     * @throws SecureStorageException - If there is an issue creating the secret key
     */
    public String get(String key) throws SecureStorageException {
        try {
            EncryptedFile encryptedFile = getReferenceToEncryptedFile(key);
            try (FileInputStream fileInputStream = encryptedFile.openFileInput();
                 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                StringBuilder stringBuilder = new StringBuilder();
                char[] buffer = new char[1024];
                int read;

                // Reads characters rather than lines, so line breaks in the value are kept.
                while ((read = bufferedReader.read(buffer)) != -1) {
                    stringBuilder.append(buffer, 0, read);
                }

                return stringBuilder.toString();
            }
        } catch (IOException e) {
            throw new KeyNotFoundException(key, e);
        } catch (GeneralSecurityException e) {
            throw new UnexpectedError("Unexpected error trying to get " + key + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the key.
     *
     * @param key - The unique key to identify the value in storage
     * @throws KeyNotFoundException - If the key is not found
     * @throws UnexpectedError - If there is an issue deleting the key
     */
    public void delete(String key) throws SecureStorageException {
        File secretStorage = new File(getAppFilesDirectory(), getFileName(key));

        if (secretStorage.exists()) {
            try {
                // The boolean result is not checked, so a file that cannot be deleted gives no
                // error here.
                secretStorage.delete();
            } catch (Exception e) {
                throw new UnexpectedError("Unexpected error trying to delete" + key + ": " + e.getMessage(), e);
            }
        } else {
            throw new KeyNotFoundException(key);
        }
    }

    /**
     * Delete all keys stored by this application.
     *
     * @throws NoKeysForApplicationException - If the storage directory does not exist
     * @throws UnexpectedError - If there is an issue deleting the keys
     */
    public void deleteAll() throws SecureStorageException {
        File directory = new File(getAppFilesDirectory());

        if (directory.exists()) {
            try {
                File[] files = directory.listFiles();

                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }

                    // The folder is removed too; the next write recreates it through
                    // createFolderIfDoesNotExist.
                    directory.delete();
                }
            } catch (Exception e) {
                throw new UnexpectedError("Unexpected error trying to delete all keys: " + e.getMessage(), e);
            }
        } else {
            throw new NoKeysForApplicationException();
        }
    }

    private String getAppFilesDirectory() {
        return context.getFilesDir().getAbsolutePath() + "/" + "storage";
    }

    private String getFileName(String key) {
        return key + "_data.txt";
    }

    private void createFolderIfDoesNotExist() {
        File folder = new File(getAppFilesDirectory());

        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    private EncryptedFile getReferenceToEncryptedFile(String key) throws GeneralSecurityException, IOException {
        // Built on every access; the master key is AES-256-GCM and the same one is used for every
        // file.
        MasterKey mainKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        String directory = getAppFilesDirectory();

        // The folder must exist before EncryptedFile can write a file inside it.
        createFolderIfDoesNotExist();

        return new EncryptedFile.Builder(
                context,
                new File(directory, getFileName(key)),
                mainKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
    }

    abstract static class SecureStorageException extends Exception {
        SecureStorageException(String message) {
            super(message);
        }

        SecureStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class KeyNotFoundException extends SecureStorageException {
        KeyNotFoundException(String key, Throwable cause) {
            super("Key not found " + key, cause);
        }

        public KeyNotFoundException(String key) {
            super("Key not found " + key);
        }
    }

    public static class DuplicateKeyFoundException extends SecureStorageException {
        public DuplicateKeyFoundException(String key, Throwable cause) {
            super("Duplicate key found " + key, cause);
        }
    }

    public static class UnexpectedError extends SecureStorageException {
        public UnexpectedError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class NoKeysForApplicationException extends SecureStorageException {
        public NoKeysForApplicationException() {
            super("No keys found for application");
        }
    }
}
