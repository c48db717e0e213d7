/*
 * Connects a Flutter method channel to a SecureStorage instance on Android. Each call arriving on
 * the channel is routed by its method name to a handler. The handler reads a "key" argument and,
 * for writes, a "value" argument, then runs the matching storage operation. It answers with true,
 * the stored value, or an error whose code is chosen from the exception type. The channel lives
 * from engine attach to engine detach, while the storage object is set when an activity attaches
 * and cleared when it detaches.
 */
package sage.sagepeople.plugin.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import sage.sagepeople.plugin.core.storage.SecureStorage;
import sage.sagepeople.plugin.events.SecureStorageEvents;

public class SecureStoragePlugin implements
        FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware {

    static final String METHOD_CHANNEL_IDENTIFIER = "com.sage.people/secureStorage";
    static final String KEY = "key";
    static final String VALUE = "value";

    /**
     * Created in onAttachedToEngine and nulled in onDetachedFromEngine.
     */
    private MethodChannel methodChannel;
    /**
     * Replaced on each activity attach or reattach and set to null on any activity detach.
     */
    private SecureStorage secureStorage;

    /**
     * Also the path updateActivity uses, so any storage set here is replaced on the next activity
     * attach.
     */
    public void setSecureStorage(SecureStorage secureStorage) {
        this.secureStorage = secureStorage;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names come from SecureStorageEvents constants. Any other name falls to
        // notImplemented.
        switch (call.method) {
            case SecureStorageEvents.delete:
                delete(call, result);
                break;

            case SecureStorageEvents.deleteAll:
                deleteAll(result);
                break;

            case SecureStorageEvents.get:
                get(call, result);
                break;

            case SecureStorageEvents.insert:
                insert(call, result);
                break;

            case SecureStorageEvents.save:
                save(call, result);
                break;

            case SecureStorageEvents.update:
                update(call, result);
                break;

            default:
                result.notImplemented();
        }
    }

    /**
     * Only the key is checked for null. A null value is passed through to storage unchanged.
     */
    private void insert(MethodCall call, MethodChannel.Result result) {
        String value = call.argument(VALUE);
        String key = call.argument(KEY);

        if (key == null) {
            SecureStorageError.BAD_ARGUMENTS_ERROR.record(result);
            return;
        }

        try {
            secureStorage.insert(key, value);
            // Reached only if storage returned normally, so a throwing insert never reports true.
            result.success(true);
        } catch (Exception e) {
            SecureStorageError.from(e).record(result);
        }
    }

    /**
     * Same flow as insert, differing only in the storage method called.
     */
    private void save(MethodCall call, MethodChannel.Result result) {
        String value = call.argument(VALUE);
        String key = call.argument(KEY);

        if (key == null) {
            SecureStorageError.BAD_ARGUMENTS_ERROR.record(result);
            return;
        }

        try {
            secureStorage.save(key, value);
            result.success(true);
        } catch (Exception e) {
            SecureStorageError.from(e).record(result);
        }
    }

    /**
     * Same flow as insert, differing only in the storage method called.
     */
    private void update(MethodCall call, MethodChannel.Result result) {
        String value = call.argument(VALUE);
        String key = call.argument(KEY);

        if (key == null) {
            SecureStorageError.BAD_ARGUMENTS_ERROR.record(result);
            return;
        }

        try {
            secureStorage.update(key, value);
            result.success(true);
        } catch (Exception e) {
            SecureStorageError.from(e).record(result);
        }
    }

    private void get(MethodCall call, MethodChannel.Result result) {
        String key = call.argument(KEY);

        if (key == null) {
            SecureStorageError.BAD_ARGUMENTS_ERROR.record(result);
            return;
        }

        try {
            // Unlike the write handlers, this answers with whatever storage returns rather than
            // true.
            result.success(secureStorage.get(key));
        } catch (Exception e) {
            SecureStorageError.from(e).record(result);
        }
    }

    private void delete(MethodCall call, MethodChannel.Result result) {
        String key = call.argument(KEY);

        if (key == null) {
            SecureStorageError.BAD_ARGUMENTS_ERROR.record(result);
            return;
        }

        try {
            secureStorage.delete(key);
            result.success(true);
        } catch (Exception e) {
            SecureStorageError.from(e).record(result);
        }
    }

    /**
     * Takes no arguments, so there is no key check before storage is cleared.
     */
    private void deleteAll(MethodChannel.Result result) {
        try {
            secureStorage.deleteAll();
            result.success(true);
        } catch (Exception e) {
            SecureStorageError.from(e).record(result);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The Dart side must open a channel with this exact name for calls to arrive here.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL_IDENTIFIER);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Drops storage first, so the activity-level state is cleared even if the activity
        // callbacks were not delivered.
        onDetachedFromActivity();
        // Unregistering the handler stops further calls from being dispatched to this plugin.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        updateActivity(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change drops storage; onReattachedToActivityForConfigChanges builds a
        // new one.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        updateActivity(binding.getActivity());
    }

    private void updateActivity(Activity activity) {
        // The application context is used rather than the activity itself, so storage is not tied
        // to one activity instance.
        setSecureStorage(new SecureStorage(activity.getApplicationContext()));
    }

    @Override
    public void onDetachedFromActivity() {
        secureStorage = null;
    }

    /**
     * Converts storage exceptions into PlatformError values with stable string codes that the Dart
     * side can match on.
     */
    static class SecureStorageError {

        private static final String KEY_NOT_FOUND = "secure_storage_key_not_found";
        private static final String DUPLICATE_KEY_FOUND = "secure_storage_duplicate_key";
        private static final String NO_KEYS_FOR_APPLICATION = "secure_storage_no_keys_found";
        private static final String UNEXPECTED_ERROR_CODE = "secure_storage_unexpected_error";

        /**
         * Shared by every handler that needs a key and is sent a null one.
         */
        static final PlatformError BAD_ARGUMENTS_ERROR = new PlatformError(
                "secure_storage_invalid_arguments",
                "Expected a non null String for key"
        );

        /**
         * Checks the exception against known storage types in turn. For example, a
         * SecureStorage.KeyNotFoundException yields code "secure_storage_key_not_found" with that
         * exception's message, while any other type, such as an IllegalStateException, yields
         * "secure_storage_unexpected_error".
         */
        static PlatformError from(Exception e) {
            String errorCode;

            if (e instanceof SecureStorage.KeyNotFoundException) {
                errorCode = KEY_NOT_FOUND;
            } else if (e instanceof SecureStorage.DuplicateKeyFoundException) {
                errorCode = DUPLICATE_KEY_FOUND;
            } else if (e instanceof SecureStorage.NoKeysForApplicationException) {
                errorCode = NO_KEYS_FOR_APPLICATION;
            } else {
                errorCode = UNEXPECTED_ERROR_CODE;
            }
            // The message comes straight from the exception and may be null.
            return new PlatformError(errorCode, e.getMessage());
        }
    }
}
