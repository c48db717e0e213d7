// Stand-in for the Flutter engine (a host program, not served from a registry): the messenger
// between the Java plugins and the Dart side, reduced to the method-channel routing the app uses.
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries encoded bytes instead.
 */
public interface BinaryMessenger {
    /** Routes calls that Dart makes on the channel to the handler; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call that Java makes on the channel to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
