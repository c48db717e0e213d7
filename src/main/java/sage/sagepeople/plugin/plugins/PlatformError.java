/*
 * Holds an error code, message and optional details, and record sends them as an error reply on a
 * channel Result; the two-argument constructor leaves details null.
 */
package sage.sagepeople.plugin.plugins;

import io.flutter.plugin.common.MethodChannel;

public class PlatformError {
    final String errorCode;
    final String message;
    final Object errorDetails;

    public PlatformError(String errorCode, String message, Object errorDetails) {
        this.errorCode = errorCode;
        this.message = message;
        this.errorDetails = errorDetails;
    }

    public PlatformError(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public void record(MethodChannel.Result result) {
        result.error(errorCode, message, errorDetails);
    }
}
