// Stand-in for the Flutter engine (a host program, not served from a registry): an Android view
// shown inside the Flutter UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
