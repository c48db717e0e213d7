/*
 * Hosts the Flutter UI in a fragment-based activity. configureFlutterEngine registers the
 * generated plugins on the engine, and onCreate sets FLAG_SECURE on the window so its content
 * stays out of screenshots and off non-secure displays.
 */
package sage.sagepeople;

import android.os.Bundle;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterFragmentActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
    }
}
