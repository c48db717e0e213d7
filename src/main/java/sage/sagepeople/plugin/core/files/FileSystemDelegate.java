/*
 * Creates uniquely named files in a "temp" folder under the app cache directory and exposes them
 * as FileProvider content URIs under the authority formed by the package name plus FILE_PROVIDER.
 * Each FileReference pairs a created file with its content URI, computed once when the reference
 * is built. deleteTemporaryFiles removes the whole folder, and getTempDir recreates it on the next
 * creation. After cleanUp clears the context, no further URIs can be built.
 */
package sage.sagepeople.plugin.core.files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FileSystemDelegate {

    public static final String FILE_PROVIDER = ".core.fileprovider";
    private static final String TEMP_DIR_PATH = "/temp";
    private static final String JPEG_EXTENSION = "jpg";

    private Context context;
    private final String tempDirPath;

    public class FileReference {
        private final File file;
        private final Uri contentUri;

        private FileReference(File file) {
            this.file = file;
            // Computed eagerly, so the context must still be set when a reference is created.
            this.contentUri = FileSystemDelegate.this.getContentUri(file);
        }

        public File getFile() {
            return file;
        }

        public Uri getContentUri() {
            return contentUri;
        }

        public Uri getFileUri() {
            return Uri.fromFile(file);
        }
    }

    /**
     * Wraps the IOException from createTempFile, kept in the exception field.
     */
    public static class FileError extends Exception {
        public final Exception exception;

        public FileError(Exception exception) {
            this.exception = exception;
        }
    }

    public FileSystemDelegate(Context context) {
        this.context = context;
        this.tempDirPath = getTempDirPath(context);
    }

    public FileReference createTemporaryWritableImageFileReference() throws FileError {
        return createTemporaryWritableFileReference(JPEG_EXTENSION);
    }

    public FileReference createTemporaryWritableFileReference(String extension) throws FileError {
        File file = createTemporaryWritableFile(extension);
        return new FileReference(file);
    }

    public FileReference createTemporaryWritableFileReference(String name, String extension) throws FileError {
        File file = createTemporaryWritableFile(name, extension);
        return new FileReference(file);
    }

    public void cleanUp() {
        deleteTemporaryFiles();
        this.context = null;
    }

    /**
     * Returns true when the folder does not exist; otherwise returns whether the folder itself was
     * deleted, which fails if any child remained.
     */
    public boolean deleteTemporaryFiles() {
        File tempDir = new File(this.tempDirPath);
        if (tempDir.exists()) {
            return deleteDirectory(tempDir);
        } else {
            return true;
        }
    }

    /**
     * Deletes depth-first; listFiles gives null for a plain file, so files are deleted directly,
     * and a child's failure shows only in its parent's result.
     */
    boolean deleteDirectory(File directory) {
        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }

        return directory.delete();
    }

    private File createTemporaryWritableFile(String name, String extension) throws FileError {

        // Keeping only the last path element means a name like "../../x/report" becomes "report",
        // so the file stays inside the temp folder.
        name = lastPathElement(name);
        extension = lastPathElement(extension);

        if (name == null || name.length() < 3) {
            // A null name, or one shorter than the three characters that createTempFile needs as
            // its prefix, is replaced by a UUID.
            name = UUID.randomUUID().toString();
        }

        try {
            // "pdf" becomes ".pdf"; a null extension makes createTempFile use ".tmp".
            if (extension != null && !extension.startsWith(".")) {
                extension = "." + extension ;
            }

            // createTempFile inserts random characters between prefix and suffix, so two requests
            // for "report" and "pdf" yield different files like "report<random>.pdf".
            return File.createTempFile(name, extension, getTempDir());
        } catch (IOException e) {
            throw new FileError(e);
        }
    }


    private File createTemporaryWritableFile(String extension) throws FileError {
        return createTemporaryWritableFile(null, extension);
    }

    private static String lastPathElement(String value) {
        return value == null ? null : new File(value).getName();
    }

    Uri getContentUri(File file) {
        String packageName = context.getPackageName();
        return FileProvider.getUriForFile(context, packageName + FILE_PROVIDER, file);
    }

    private File getTempDir() {
        File tempDir = new File(this.tempDirPath);
        if (!tempDir.exists()) {
            // mkdir only creates the last level; its result is not checked.
            tempDir.mkdir();
        }

        return tempDir;
    }

    private static String getTempDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + TEMP_DIR_PATH;
    }
}
