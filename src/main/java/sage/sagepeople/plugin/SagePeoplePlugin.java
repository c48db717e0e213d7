/*
 * Groups several Flutter plugins behind one registration. Each engine and activity lifecycle
 * callback goes out in array order to the secure storage, localisations, notifications and file
 * plugins, and activity callbacks reach only the plugins that implement ActivityAware. On engine
 * attach it also registers the browser platform view factory, which is given this same FilePlugin
 * instance so browser views use its file delegate.
 */
package sage.sagepeople.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import sage.sagepeople.plugin.core.browser.BrowserFactory;
import sage.sagepeople.plugin.plugins.FilePlugin;
import sage.sagepeople.plugin.plugins.LocalisationsPlugin;
import sage.sagepeople.plugin.plugins.NotificationsPlugin;
import sage.sagepeople.plugin.plugins.SecureStoragePlugin;

public class SagePeoplePlugin implements FlutterPlugin, ActivityAware {
    private final FilePlugin filePlugin;
    private final FlutterPlugin[] plugins;

    public SagePeoplePlugin() {
        FilePlugin filePlugin = new FilePlugin();

        // BrowserFactory needs this exact instance. A second FilePlugin would not be in the array
        // below, so it would never get engine or activity callbacks.
        this.filePlugin = filePlugin;

        this.plugins = new FlutterPlugin[]{
                // Register other plugins
                new SecureStoragePlugin(),
                new LocalisationsPlugin(),
                new NotificationsPlugin(),
                filePlugin
        };
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The sub-plugins are attached before the view factory is registered, so the FilePlugin is
        // already engine-attached when the first browser view is created.
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(flutterPluginBinding);
        }

        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
                BrowserFactory.VIEW_TYPE_ID,
                new BrowserFactory(flutterPluginBinding.getBinaryMessenger(), this.filePlugin)
        );
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        for (FlutterPlugin plugin : plugins) {
            // With the instanceof check, plugins that need no activity can sit in the same array
            // without implementing ActivityAware.
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(binding);
            }
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
            }
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(binding);
            }
        }
    }

    @Override
    public void onDetachedFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }
}
