package media.file.util.mime;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeUtils {

    /**
     * The MIME type of the file's extension, or null when it has none or it is unknown.
     */
    public static String getMimeType(String path) {
        // MimeTypeMap.getFileExtensionFromUrl gives "" for names with spaces, so the extension is
        // cut here.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * 2 for audio, 3 for video, 0 for anything else.
     */
    public static int getMediaType(String path) {
        String mimeType = getMimeType(path);
        if (mimeType == null) {
            return 0;
        }
        if (mimeType.startsWith("audio/")) {
            return 2;
        }
        if (mimeType.startsWith("video/")) {
            return 3;
        }
        return 0;
    }
}
