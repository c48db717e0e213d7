/*
 * Method names that FilePlugin dispatches on for the files channel.
 */
package sage.sagepeople.plugin.events;

public class FileEvents {
    public static final String selectFile = "selectFile";
    public static final String deleteTemporaryFiles = "deleteTempFiles";
    public static final String openFile = "openFile";
}
