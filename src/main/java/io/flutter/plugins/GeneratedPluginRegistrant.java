package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** The app's plugin list; MainActivity registers it with the engine. */
public final class GeneratedPluginRegistrant {
    /**
     * Each call adds a new SagePeoplePlugin instance to the engine's plugin list.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new sage.sagepeople.plugin.SagePeoplePlugin());
    }
}
