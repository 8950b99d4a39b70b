package media.converter.base.tracking;

import android.util.Log;

/**
 * No analytics service is here: each value goes to the Android log.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    public static void setValue(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
