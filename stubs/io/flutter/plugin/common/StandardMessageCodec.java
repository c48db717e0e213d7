// Stand-in for the Flutter engine (a host program, not served from a registry): what a value is
// after the standard codec carried it across (maps as HashMap, lists as ArrayList).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /** The value as the other side decodes it; types the codec cannot carry are refused. */
    public Object copy(Object value) {
        // Flutter's codec decodes a Float as Double and a Short as Integer, and carries int[];
        // here not.
        if (value == null || value instanceof Boolean || value instanceof Number
                || value instanceof String || value instanceof byte[]) {
            return value;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(copy(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: " + value);
    }
}
