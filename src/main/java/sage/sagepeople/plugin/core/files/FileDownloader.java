/*
 * Downloads a URL into a temp file on a new thread, sending the cookies CookieManager holds for
 * that URL, and reports the file's content URI together with the caller's MIME type. Failure to
 * create the temp file is reported as CREATE_FILE_FAILED_ERROR; any failure during the transfer as
 * DOWNLOAD_FAILED_ERROR.
 */
package sage.sagepeople.plugin.core.files;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {


    public interface DownloadCallback {
        void onError(int errorCode, Exception err);

        void onComplete(Uri uri, String mimeType);
    }

    public static final int DOWNLOAD_FAILED_ERROR = 0;
    public static final int CREATE_FILE_FAILED_ERROR = 1;

    private final FileSystemDelegate fileSystemDelegate;

    public FileDownloader(FileSystemDelegate fileSystemDelegate) {
        this.fileSystemDelegate = fileSystemDelegate;
    }

    /**
     * Callbacks run on the download thread. The extension comes from the MIME type, e.g.
     * "application/pdf" gives "pdf"; an unknown type gives a null extension.
     */
    public void downloadFile(final String fileName, final String url, final String mimeType, DownloadCallback callback) {
        new Thread(() -> {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            HttpURLConnection connection = null;

            FileOutputStream output = null;
            InputStream stream = null;

            try {
                FileSystemDelegate.FileReference fileRef = fileSystemDelegate.createTemporaryWritableFileReference(fileName, ext);

                try {
                    URL downloadUrl = new URL(url);
                    String cookie = CookieManager.getInstance().getCookie(url);

                    connection = (HttpURLConnection) downloadUrl.openConnection();
                    connection.setRequestProperty("Cookie", cookie);
                    connection.connect();

                    stream = connection.getInputStream();

                    output = new FileOutputStream(fileRef.getFile());
                    byte data[] = new byte[4096];

                    int count;
                    while ((count = stream.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    // An exception thrown by onComplete itself is caught below and reported again
                    // as DOWNLOAD_FAILED_ERROR.
                    callback.onComplete(fileRef.getContentUri(), mimeType);
                }
                catch(Exception err)
                {
                    callback.onError(DOWNLOAD_FAILED_ERROR, err);
                }
                finally {
                    // Streams are closed in both the success and failure paths, close errors are
                    // ignored, and the connection is then disconnected.
                    try {
                        if (output != null) {
                            output.close();
                        }

                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException ignored) {
                    }

                    if (connection != null) {
                       connection.disconnect();
                    }
                }
            } catch (Exception e) {
                // Reached when the temp file cannot be created, before any connection is opened.
                callback.onError(CREATE_FILE_FAILED_ERROR, e);
            }
        }).

    start();


    }


}
