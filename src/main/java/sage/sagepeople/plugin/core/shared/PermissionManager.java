/*
 * Wraps an Activity to check and request runtime permissions one at a time. Each request gets its
 * own request code, which is mapped to the caller's callback. The Activity must pass its
 * permission results on to onRequestPermissionsResult, which runs the matching callback once and
 * then drops it.
 */
package sage.sagepeople.plugin.core.shared;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Class for managing and asking for OS permissions (e.g notifications permission, push permission, etc)
 */
public class PermissionManager implements IPermissionManager {
    /**
     * Request codes start here and count up, and a code becomes free again once its result has
     * been handled.
     */
    private static final int BASE_PERMISSION_REQUEST_CODE = 3501;
    private final Map<Integer, ValueCallback<Boolean>> callbackMap = new HashMap<>();
    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isPermissionGranted(String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void askForPermission(String permission, ValueCallback<Boolean> permissionValueAware) {
        int generatedPermissionRequestCode = getRequestCode();
        callbackMap.put(generatedPermissionRequestCode, permissionValueAware);

        ActivityCompat.requestPermissions(activity, new String[]{permission}, generatedPermissionRequestCode);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read because each request asks for one permission, and an empty
        // array counts as denied.
        boolean isPermissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        if (callbackMap.containsKey(requestCode)) {
            ValueCallback<Boolean> aware = callbackMap.get(requestCode);
            Objects.requireNonNull(aware).onReceiveValue(isPermissionGranted);
            // Removing the entry frees the code for reuse: with 3501 and 3502 pending, answering
            // 3501 gives the next request 3501 again.
            callbackMap.remove(requestCode);
            return true;
        }

        // False means the code was not issued by this manager, so the caller can handle the result
        // elsewhere.
        return false;
    }

    /**
     * Calculates non-used request code.
     * New request code = first unused code starting with {@link PermissionManager#BASE_PERMISSION_REQUEST_CODE}
     */
    private int getRequestCode() {
        int newRequestCode = BASE_PERMISSION_REQUEST_CODE;
        while (callbackMap.containsKey(newRequestCode)) {
            ++newRequestCode;
        }
        return newRequestCode;
    }
}
