// Stand-in for the Flutter engine (a host program, not served from a registry): a method call as
// the standard codec delivers it.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Reads a key of a map argument; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // A JSONObject argument throws here; Flutter reads its key too.
        if (!(arguments instanceof Map)) {
            throw new ClassCastException();
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
