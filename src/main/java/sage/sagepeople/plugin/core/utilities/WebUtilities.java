/*
 * Extracts the file name from a Content-Disposition header value, URL-decoding it and optionally
 * dropping the extension.
 */
package sage.sagepeople.plugin.core.utilities;

import java.net.URLDecoder;

public class WebUtilities {
    private WebUtilities() { }

    static final String FILENAME_MATCHER = "(?i)^.*filename=\"?(([^\"\\\\]|\\\\.)+)\"?.*$";

    public static String getFileNameFromContentDisposition(String contentDisposition, boolean keepExtension) {

        try {
            if (contentDisposition.matches(FILENAME_MATCHER)) {
                String fileName = URLDecoder.decode(contentDisposition.replaceFirst(FILENAME_MATCHER, "$1"), "ISO_8859_1"); //Matches file name regex above and decodes
                // Example: attachment; filename="a.pdf" gives a.pdf, or a without its extension;
                // with no dot the substring call throws, and any exception ends in null.
                return keepExtension ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
            }
        } catch (Exception ignored) {
        }

        return null;
    }
}
