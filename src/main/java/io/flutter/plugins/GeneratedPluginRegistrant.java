package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The plugin list that the Flutter tool generates into the app; MainActivity registers it with the
 * engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new sage.sagepeople.plugin.SagePeoplePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin sage_people, sage.sagepeople.plugin.SagePeoplePlugin", e);
        }
    }
}
