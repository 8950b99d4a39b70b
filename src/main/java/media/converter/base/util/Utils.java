/*
 * Builds intents for opening and sharing a converted file, and checks the network before ads are
 * shown. Both intents take their URI from getContentUri, which asks the app's FileProvider under
 * the authority "<package>.fileprovider". The MIME type comes from the file's extension through
 * MimeUtils. Each intent grants read permission to the receiving app.
 */
package media.converter.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import media.file.util.mime.MimeUtils;

public class Utils {

    /**
     * Ads need a connected network.
     */
    public static boolean canShowAds(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no ConnectivityManager, the method reports no network instead of throwing.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An ACTION_SEND of the file, or null when it is missing or the provider cannot serve it.
     */
    public static Intent createShareIntent(Context context, String path) {
        Uri uri = getContentUri(context, path);
        if (uri == null) {
            return null;
        }
        return new Intent(Intent.ACTION_SEND)
                .setType(MimeUtils.getMimeType(path))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Unlike createShareIntent this never returns null: for a missing file the intent is still
     * built, with null data.
     */
    public static Intent createOpenIntent(Context context, String path) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(getContentUri(context, path), MimeUtils.getMimeType(path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * The file's content URI from the FileProvider that the manifest declares.
     */
    private static Uri getContentUri(Context context, String path) {
        // An empty path or an absent file gives null before FileProvider is asked.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
