// Stand-in for the Flutter engine (a host program, not served from a registry): where plugins
// register their platform view factories.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewType, PlatformViewFactory factory);
}
