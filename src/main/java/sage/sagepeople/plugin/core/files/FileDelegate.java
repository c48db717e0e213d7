/*
 * Runs a file-upload flow and a file-open flow for the host activity. For uploads, requestFiles
 * stores a ValueCallback, narrows the requested MIME types and checks read-storage permission,
 * then launches a document picker, with a camera capture alongside it when images are allowed,
 * under SELECT_UPLOAD_FILE_CODE. The host must forward onActivityResult and
 * onRequestPermissionsResult here so the stored callback gets the picked or captured URI, or null.
 * Separately, content URIs are copied on a background thread into temp files from
 * FileSystemDelegate, and local files are handed to a viewer app through a chooser. tearDown
 * answers any pending callback, deletes temp files and drops the references.
 */
package sage.sagepeople.plugin.core.files;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import sage.sagepeople.plugin.core.shared.IPermissionManager;
import sage.sagepeople.plugin.core.shared.Localisations;
import sage.sagepeople.plugin.core.shared.LocalisationsProvider;
import sage.sagepeople.plugin.core.shared.PermissionManager;

public class FileDelegate {

    /**
     * Codes passed to SaveExternalContentUriCallback.onError: the first when reading the source
     * fails, the second when the temp copy cannot be created or opened.
     */
    public static final String FAILED_TO_SAVE_DATA_FROM_EXTERNAL_FILE_ERROR = "files_file_access_failed";
    public static final String FAILED_TO_CREATE_TEMP_FILE_ERROR = "files_temp_file_access_failed";

    /**
     * Both the picker chooser and the camera-only chooser are started with this code, and
     * onActivityResult only handles results carrying it.
     */
    public final static int SELECT_UPLOAD_FILE_CODE = 3001;

    public interface SaveExternalContentUriCallback {
        void onSuccess(Uri uri);

        void onError(String code, String message);
    }

    private Activity activity;
    private FileSystemDelegate fileSystemDelegate;
    private IPermissionManager permissionManager;
    /**
     * The pending upload callback; every path that resolves it also sets it back to null, so it is
     * answered at most once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private boolean includeCamera;

    /**
     * Holds every supported type until the first requestFiles call replaces it;
     * getContentSelectionIntent reads it when building the picker.
     */
    private List<String> mimeTypes;

    private final LocalisationsProvider localisations = Localisations.getInstance();
    /**
     * Content URI of the temp JPEG given to the camera as EXTRA_OUTPUT; onActivityResult falls
     * back to it when the result intent has no data string.
     */
    private Uri pendingCameraMediaUri;

    public FileDelegate(Activity activity, FileSystemDelegate fileSystemDelegate, IPermissionManager permissionManager) {
        this.activity = activity;
        this.mimeTypes = MimeTypes.getAllSupportedMimeTypes();
        this.permissionManager = permissionManager;
        this.fileSystemDelegate = fileSystemDelegate;
    }

    public FileDelegate(Activity activity, FileSystemDelegate fileSystemDelegate) {
        this(activity, fileSystemDelegate, new PermissionManager(activity));
    }

    public FileDelegate(Activity activity) {
        this(activity, new FileSystemDelegate(activity.getApplicationContext()));
    }

    public void requestFiles(ValueCallback<Uri[]> filePathCallback, List<String> mimeTypes) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }

        this.filePathCallback = filePathCallback;
        this.mimeTypes = MimeTypes.filterToSupportedMimeTypes(mimeTypes);
        this.includeCamera = this.mimeTypes.contains(MimeTypes.IMAGE);

        if (!this.permissionManager.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // A refusal still reaches launchRequestFiles, which then offers only the camera.
            this.permissionManager.askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, isGranted -> launchRequestFiles(isGranted));
        } else {
            launchRequestFiles(true);
        }
    }

    /**
     * The copy runs on a new thread, so onSuccess and onError are invoked on that thread, not the
     * UI thread.
     */
    public void getSaveFileFromExternalContentUri(Uri externalContentUri, SaveExternalContentUriCallback callback) {
        new Thread(() -> {

            try {
                // fileName may be null here; both helpers then return null and FileSystemDelegate
                // substitutes a random name.
                String fileName = getFileNameFrom(externalContentUri);
                String extension = getFileExtension(fileName);
                final String fileNameWithoutExtension = getFileNameWithoutExtension(fileName);
                final FileSystemDelegate.FileReference tempFileRef = fileSystemDelegate.createTemporaryWritableFileReference(fileNameWithoutExtension, extension);

                try (FileOutputStream out = new FileOutputStream(tempFileRef.getFile());
                     BufferedOutputStream buffer = new BufferedOutputStream(out)) {
                    // The inner FileNotFoundException comes from opening the source and the outer
                    // one from creating the temp file's stream, which is how the two error codes
                    // are told apart.
                    try (InputStream input = activity.getContentResolver().openInputStream(externalContentUri)) {
                        // With a null stream nothing is copied, the temp file stays empty and
                        // onSuccess still fires.
                        if (input != null) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = input.read(buf)) >= 0) {
                                buffer.write(buf, 0, len);
                            }
                            buffer.flush();
                        }
                        // Syncing forces the bytes to storage before the copy's URI is handed to
                        // the callback.
                        out.getFD().sync();

                    } catch (FileNotFoundException e) {
                        callback.onError(FAILED_TO_SAVE_DATA_FROM_EXTERNAL_FILE_ERROR, "Error saving file from content URI: " + e.getMessage());
                        return;
                    }
                } catch (FileNotFoundException e) {
                    callback.onError(FAILED_TO_CREATE_TEMP_FILE_ERROR, "Error creating temporary file: " + e.getMessage());
                    return;
                } catch (IOException e) {
                    callback.onError(FAILED_TO_SAVE_DATA_FROM_EXTERNAL_FILE_ERROR, "Error saving file from content URI: " + e.getMessage());
                    return;
                }

                // Reached only after the copy completes; the callback receives a FileProvider
                // content URI of the copy, not the source URI.
                callback.onSuccess(tempFileRef.getContentUri());

            } catch (FileSystemDelegate.FileError e) {
                // Raised when the temp file itself could not be created; the message comes from
                // the wrapped exception.
                callback.onError(FAILED_TO_CREATE_TEMP_FILE_ERROR, "Error creating temporary file: " + e.exception.getMessage());
            }
        }
        ).start();
    }

    public boolean deleteTemporaryFiles() {
        return this.fileSystemDelegate.deleteTemporaryFiles();
    }

    // Uses the display name (or data path) from the content resolver when available, otherwise the URI's last path segment.
    private String getFileNameFrom(Uri uri) {
        try (Cursor returnCursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int idx = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                // Falls back to the DATA column when the provider has no display-name column.
                if (idx == -1) {
                    idx = returnCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                }

                String name = returnCursor.getString(idx);

                // A null name returns null instead of falling back to the URI's last segment.
                if (name == null) {
                    return null;
                }

                // Parsing the name as a URI lets getLastPathSegment strip directories from a DATA
                // path: "/storage/emulated/0/DCIM/a.jpg" becomes "a.jpg", while a display name
                // such as "report.pdf" stays as is.
                uri = Uri.parse(name);
            }
        } catch (Exception e) {
            // Any exception here, including one from reading a missing column, is logged and the
            // name comes from the original URI's last segment.
            Log.d("SagePeople", "Error getting filename from content URI:" + e.getMessage());
        }

        return uri.getLastPathSegment();
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz"; no dot or a null name gives null.
     */
    private String getFileExtension(String fileName) {
        if (fileName != null) {
            int position = fileName.lastIndexOf(".");

            if (position != -1) {
                return fileName.substring(position + 1);
            }
        }

        return null;
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar"; ".hidden" gives an empty name, which
     * FileSystemDelegate later replaces.
     */
    private String getFileNameWithoutExtension(String fileName) {
        if (fileName != null) {
            int position = fileName.lastIndexOf(".");
            if (position != -1) {
                fileName = fileName.substring(0, position);
            }
        }

        return fileName;
    }

    /**
     * Returns true for its own request code so the host stops dispatching the result. After
     * RESULT_OK the callback is already cleared, so cancel does nothing; on any other result
     * cancel answers the callback with null.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_UPLOAD_FILE_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                String dataString = data != null ? data.getDataString() : null;

                Uri[] result = new Uri[]{
                        dataString != null ? Uri.parse(dataString) : pendingCameraMediaUri
                };

                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }

            this.cancel();

            return true;
        }

        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        return permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void openFileFromUri(Uri fileContentUri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (mimeType != null) {
            // The MIME type is used only when it is known.
            intent.setDataAndType(fileContentUri, mimeType);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // No matching app and a launch failure both end in the same toast.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(Intent.createChooser(intent, localisations.getAppSelectorOpenFile()));
            } catch (android.content.ActivityNotFoundException ex) {
                showNoAppForFileTypeMessage(mimeType);
            }
        } else {
            showNoAppForFileTypeMessage(mimeType);
        }
    }

    /**
     * Thrown by openFile when the URI's path names no existing file.
     */
    public static class FileSelectorError extends Exception{};

    /**
     * Expects a URI whose path is a local file; it is reshared as a FileProvider content URI, with
     * the MIME type taken from the extension, e.g. "report.pdf" gives "application/pdf", and an
     * unknown extension gives null.
     */
    public void openFile(Uri fromUri) throws FileSelectorError {
        File fileToOpen = new File(fromUri.getPath());
        if (!fileToOpen.exists()) {
            throw new FileSelectorError();
        }

        String ext = getFileExtension(fromUri.getLastPathSegment());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        Uri contentUri = fileSystemDelegate.getContentUri(fileToOpen);
        openFileFromUri(contentUri, mimeType);
    }

    /**
     * cancel must run before the references are dropped because it may call the pending callback;
     * the delegate is unusable afterwards.
     */
    public void tearDown() {
        this.cancel();
        this.fileSystemDelegate.cleanUp();

        this.fileSystemDelegate = null;
        this.activity = null;
        this.permissionManager = null;
    }

    /**
     * The camera intent goes in EXTRA_INITIAL_INTENTS so it is listed beside the picker apps; if
     * it is null the chooser offers the picker alone.
     */
    private void launchRequestFiles(boolean permissionsGranted) {

        if (permissionsGranted) {

            Intent contentSelectionIntent = getContentSelectionIntent();
            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, localisations.getAppSelectorUploadMessage());

            if (includeCamera) {

                Intent intentCamera = getTakePictureIntent();

                if (intentCamera != null) {
                    Intent[] extraIntents = new Intent[]{intentCamera};
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                }
            }

            try{
                activity.startActivityForResult(chooserIntent, SELECT_UPLOAD_FILE_CODE);
            }catch (android.content.ActivityNotFoundException ex){
                this.handleNoAppAvailableForSelectingFile();
            }
        } else {
            // Without permission the camera is the only option left; its intent is null when no
            // camera app exists or the file could not be created.
            Intent takeCameraIntent = includeCamera ? getTakePictureIntent() : null;
            if (takeCameraIntent != null) {
                Intent cameraIntent = Intent.createChooser(takeCameraIntent, localisations.getAppSelectorUploadMessage());
                try{
                    activity.startActivityForResult(cameraIntent, SELECT_UPLOAD_FILE_CODE);
                }catch (android.content.ActivityNotFoundException ex){
                    this.handleNoAppAvailableForSelectingFile();
                }
            } else {
                this.handleNoAppAvailableForSelectingFile();
            }
        }
    }

    /**
     * Answers the pending callback with null, then posts the toast to the UI thread.
     */
    private void handleNoAppAvailableForSelectingFile(){
        this.filePathCallback.onReceiveValue(null);
        this.filePathCallback = null;

        activity.runOnUiThread(()-> {
            Toast.makeText(activity.getApplicationContext(), localisations.getNoAppUploadError(), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Each call creates a new temp JPEG and replaces pendingCameraMediaUri; returns null when no
     * camera app resolves or the file cannot be created.
     */
    private Intent getTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A URI left over from an earlier request must not be reused if creation now fails.
        pendingCameraMediaUri = null;

        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            try {
                pendingCameraMediaUri = fileSystemDelegate.createTemporaryWritableImageFileReference().getContentUri();
            } catch (FileSystemDelegate.FileError e) {
                Log.e("FileSelectorDelegate", "Unable to create Image File", e);
            }

            if (pendingCameraMediaUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraMediaUri);
            } else {
                takePictureIntent = null;
            }
        } else {
            takePictureIntent = null;
        }

        return takePictureIntent;
    }

    private void showNoAppForFileTypeMessage(String mimeType) {
        final String message = String.format(localisations.getCannotOpenFileErrorMessage(), MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));

        activity.runOnUiThread(()-> {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Does nothing when no callback is pending.
     */
    private void cancel() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    private Intent getContentSelectionIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*"); // actual types come from EXTRA_MIME_TYPES
        // The filtered list may be empty when none of the requested types were supported.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));

        return intent;
    }

}
