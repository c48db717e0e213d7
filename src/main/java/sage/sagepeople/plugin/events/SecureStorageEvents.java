package sage.sagepeople.plugin.events;

/**
 * Method names for the secure storage channel; values must match the Dart side.
 */
public class SecureStorageEvents {
    public static final String insert = "insert";
    public static final String get = "get";
    public static final String delete = "delete";
    public static final String deleteAll = "deleteAll";
    public static final String save = "save";
    public static final String update = "update";
}
