package sage.sagepeople.plugin.core.files;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MimeTypes {

    private static final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    public static final String IMAGE = "image/*";
    /**
     * Resolved from the platform MimeTypeMap when the class loads; an unmapped extension would
     * give null.
     */
    public static final String PDF = mimeTypeMap.getMimeTypeFromExtension("pdf");
    public static final String DOC = mimeTypeMap.getMimeTypeFromExtension("doc");
    public static final String DOCX = mimeTypeMap.getMimeTypeFromExtension("docx");
    public static final String XLS = mimeTypeMap.getMimeTypeFromExtension("xls");
    public static final String XLSX = mimeTypeMap.getMimeTypeFromExtension("xlsx");
    public static final String TXT = mimeTypeMap.getMimeTypeFromExtension("txt");


    private static final String[] allSupportedMimeTypes = {
            IMAGE,
            PDF,
            DOC,
            DOCX,
            XLS,
            XLSX,
            TXT
    };

    public static List<String> getAllSupportedMimeTypes() {
        // Arrays.asList gives a fixed-size view of the shared array, so add and remove throw and
        // set writes through to it.
        return Arrays.asList(allSupportedMimeTypes);
    }

    /**
     * Duplicates in the request are kept, and a request with no supported type yields an empty
     * list rather than the full whitelist.
     */
    public static List<String> filterToSupportedMimeTypes(List<String> toFilter)
    {
        List<String> supportedTypes = getAllSupportedMimeTypes();

        if(toFilter != null) {
            List<String> filteredList = new ArrayList<>();

            for (String type : toFilter) {

                if (supportedTypes.contains(type)) {
                    filteredList.add(type);
                }
            }

            return filteredList;


        }

        return supportedTypes;

    }

}
