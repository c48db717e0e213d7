/*
 * Answers file method calls on the files channel by dispatching them to a FileDelegate, which does
 * the picking, opening and temporary-file cleanup. The delegate is created when an activity
 * attaches and torn down on every detach, so calls only work while an activity is attached. A file
 * selection parks its Result in pendingResult until the delegate's callback reaches
 * handleResponse. That method either replies directly or first has the delegate copy an external
 * content URI. Activity and permission results are forwarded to the delegate so it can complete
 * its requests.
 */
package sage.sagepeople.plugin.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

import sage.sagepeople.plugin.core.files.FileDelegate;
import sage.sagepeople.plugin.events.FileEvents;

public class FilePlugin implements FlutterPlugin, ActivityAware,
        MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener,
        PluginRegistry.RequestPermissionsResultListener {

    /**
     * A content URI from any authority other than SAGE_PEOPLE_HOST is copied through the delegate
     * before its name is returned.
     */
    private static final String CONTENT_SCHEME = "content";
    private static final String SAGE_PEOPLE_HOST = "sage.sagepeople.core.fileprovider";
    private static final String FILE_PATH_KEY = "filePath";
    private MethodChannel methodChannel;
    private Activity activity;
    /**
     * The Result of the one selection in flight; null means none, and each reply path sets it back
     * to null.
     */
    private MethodChannel.Result pendingResult;
    private FileDelegate fileDelegate;
    static final String FILE_TYPES = "fileTypes";
    static final String METHOD_CHANNEL_IDENTIFIER = "com.sage.people/files";


    /**
     * Runs on first attach and again on reattach after a config change, each time building a fresh
     * delegate for the current activity and registering for its results.
     */
    private void onAttachToActivity(ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();
        setFileDelegate(new FileDelegate(activity));

        activityPluginBinding.addActivityResultListener(this);
        activityPluginBinding.addRequestPermissionsResultListener(this);
    }

    public void setFileDelegate(FileDelegate fileDelegate) {
        this.fileDelegate = fileDelegate;
    }

    public FileDelegate getFileDelegate() {
        return fileDelegate;
    }

    /**
     * Called from both activity detaches and from engine detach; a later method call needs a new
     * attach to get a delegate back.
     */
    private void dispose() {
        if (fileDelegate != null) {
            fileDelegate.tearDown();
            fileDelegate = null;
        }
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case FileEvents.selectFile:
                selectFile(call, result);
                break;
            case FileEvents.deleteTemporaryFiles:
                deleteTemporaryFiles(result);
                break;
            case FileEvents.openFile:
                openFile(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    private void openFile(MethodCall call, MethodChannel.Result result) {
        try {
            // A non-string argument throws ClassCastException, and a missing one makes Uri.parse
            // throw NullPointerException, giving WRONG_DATA_TYPE and NO_FILE_URL.
            String filePath = call.argument(FILE_PATH_KEY);
            Uri uri = Uri.parse(filePath);
            try {
                fileDelegate.openFile(uri);
                result.success(null);
            } catch (FileDelegate.FileSelectorError e) {
                FileErrors.FILE_NOT_FOUND_ERROR.record(result);
            }
        } catch (ClassCastException e) {
            FileErrors.WRONG_DATA_TYPE.record(result);
        } catch (NullPointerException e) {
            FileErrors.NO_FILE_URL.record(result);
        }
    }

    private void deleteTemporaryFiles(MethodChannel.Result result) {
        final boolean success = fileDelegate.deleteTemporaryFiles();
        // The reply is posted to the main looper, where channel replies belong.
        runOnMainThread(() -> result.success(success));
    }

    private void selectFile(MethodCall call, MethodChannel.Result result) {
        // A second selection while one is open is rejected, and the first keeps its Result.
        if (pendingResult != null) {
            FileErrors.IN_PROGRESS_ERROR.record(result);
            return;
        }

        List<String> fileTypes = call.argument(FILE_TYPES);
        // Stored before requestFiles so the callback finds it even if the delegate answers
        // synchronously.
        pendingResult = result;

        fileDelegate.requestFiles((files) -> handleResponse(files), fileTypes);
    }

    private void handleResponse(@Nullable Uri[] files) {
        // Null or empty means nothing was picked, which is reported as success with null.
        if (files == null || files.length == 0) {
            pendingResult.success(null);
            pendingResult = null;
            return;
        }

        // Only the first URI is used.
        Uri file = files[0];
        if (CONTENT_SCHEME.equals(file.getScheme()) && !SAGE_PEOPLE_HOST.equals(file.getHost())) {
            FileDelegate.SaveExternalContentUriCallback callback = new FileDelegate.SaveExternalContentUriCallback() {
                @Override
                public void onSuccess(Uri uri) {
                    // Both outcomes are posted to the main looper before replying and clearing
                    // pendingResult.
                    runOnMainThread(() -> successResult(uri));
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    runOnMainThread(() -> {
                        pendingResult.error(errorCode, errorMessage, null);
                        pendingResult = null;
                    });
                }
            };

            fileDelegate.getSaveFileFromExternalContentUri(file, callback);
        } else {
            successResult(file);
        }
    }

    private void successResult(Uri uri) {
        pendingResult.success(uri.getLastPathSegment());
        pendingResult = null;
    }

    private void runOnMainThread(Runnable r) {
        // Creates a new Handler on the main looper per call; the Runnable runs later, not inline.
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The returned boolean tells Flutter whether the delegate handled the result.
        return fileDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return fileDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The channel name must be the same one the Dart side opens.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL_IDENTIFIER);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        dispose();
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        onAttachToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The delegate is disposed here and rebuilt in onReattachedToActivityForConfigChanges.
        dispose();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        dispose();
    }

    /**
     * Error replies for file calls; NO_FILE_URL and WRONG_DATA_TYPE share a code and differ only
     * in message.
     */
    static final class FileErrors {
        private static final String FILE_NOT_FOUND_ERROR_CODE = "files_file_access_failed";
        private static final String BAD_DATA_ERROR_CODE = "files_bad_data";
        private static final String IN_PROGRESS_ERROR_CODE = "files_selection_in_progress";
        private static final String IN_PROGRESS_ERROR_MESSAGE = "File selection already in progress cannot have two simultaneous file selections in progress at the same time";

        static final PlatformError FILE_NOT_FOUND_ERROR = new PlatformError(FILE_NOT_FOUND_ERROR_CODE, "File not found");
        static final PlatformError NO_FILE_URL = new PlatformError(BAD_DATA_ERROR_CODE, "No file url provided");
        static final PlatformError WRONG_DATA_TYPE = new PlatformError(BAD_DATA_ERROR_CODE, "Wrong data type for file path");
        static final PlatformError IN_PROGRESS_ERROR = new PlatformError(IN_PROGRESS_ERROR_CODE, IN_PROGRESS_ERROR_MESSAGE);
    }
}
