// Stand-in for the Flutter engine (a host program, not served from a registry): attaches the added
// plugins to the engine and to the activity, and hands the activity's callbacks to the listeners
// that plugins added.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class PluginRegistry {
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Binding activityBinding;

    public PluginRegistry(Context applicationContext, BinaryMessenger messenger, PlatformViewRegistry views) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger, views);
    }

    /** Attaches the plugin at once, to the activity too when one is attached; a second of a class is ignored. */
    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        // A binding already attached is replaced without its plugins getting
        // onDetachedFromActivity, unlike Flutter, which detaches the previous activity before
        // attaching a new one.
        activityBinding = new Binding(activity);
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /**
     * Always sends onDetachedFromActivity and never the config-change detach or reattach calls,
     * which Flutter sends when the activity is recreated.
     */
    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    public void removeAll() {
        detachFromActivity();
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        if (activityBinding != null) {
            // Listeners sit in lists here, so one added twice is called twice, unlike Flutter's
            // binding, which keeps them in sets.
            for (ActivityResultListener listener : new ArrayList<>(activityBinding.activityResultListeners)) {
                consumed = listener.onActivityResult(requestCode, resultCode, data) || consumed;
            }
        }
        return consumed;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean consumed = false;
        if (activityBinding != null) {
            for (RequestPermissionsResultListener listener : new ArrayList<>(activityBinding.permissionsResultListeners)) {
                consumed = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || consumed;
            }
        }
        return consumed;
    }

    public void onNewIntent(Intent intent) {
        if (activityBinding != null) {
            // As in Flutter, what each listener returns is ignored, and every listener hears every
            // intent.
            for (NewIntentListener listener : new ArrayList<>(activityBinding.newIntentListeners)) {
                listener.onNewIntent(intent);
            }
        }
    }

    private static final class Binding implements ActivityPluginBinding {
        private final Activity activity;
        private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
        private final List<RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();
        private final List<NewIntentListener> newIntentListeners = new ArrayList<>();

        Binding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(ActivityResultListener listener) {
            activityResultListeners.add(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionsResultListeners.add(listener);
        }

        @Override
        public void addOnNewIntentListener(NewIntentListener listener) {
            newIntentListeners.add(listener);
        }
    }
}
