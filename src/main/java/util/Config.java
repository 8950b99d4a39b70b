package util;

import android.os.Build;

public class Config {

    /**
     * Whether a file on a secondary volume needs a saved tree grant before it is deleted.
     */
    public static boolean checkTreePermission = true;

    /**
     * Whether files the File API may not delete go to MediaStore.createDeleteRequest (API 30+).
     */
    public static boolean useMediaDeleteRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
}
