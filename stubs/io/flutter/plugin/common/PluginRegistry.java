// Stand-in for the Flutter engine (a host program, not served from a registry): the activity
// callbacks that a plugin can listen to.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
