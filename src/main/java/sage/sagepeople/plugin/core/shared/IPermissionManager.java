package sage.sagepeople.plugin.core.shared;

import android.webkit.ValueCallback;

/**
 * Provides interface for accessing granted permissions and for asking for new permissions
 */
public interface IPermissionManager {
    /**
     * Checks if permission is already granted.
     *
     * @param permission - desired permission. See {@link android.Manifest.permission}
     * @return - true if android os granted given permission, false otherwise
     */
    boolean isPermissionGranted(String permission);

    /**
     * Asks for needed permission.
     * Callback is called once the permission granting flow is finished
     *
     * @param permission           - desired permission. See {@link android.Manifest.permission}
     * @param permissionValueAware - callback to be called after Android OS response and calculation
     */
    void askForPermission(String permission, ValueCallback<Boolean> permissionValueAware);

    /**
     * @see android.app.Activity#onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
