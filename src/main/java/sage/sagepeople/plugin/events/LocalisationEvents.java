/*
 * Holds the one method name LocalisationsPlugin handles: set.
 */
package sage.sagepeople.plugin.events;

public class LocalisationEvents {
    public static final String set = "set";
}
