package util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FileUtils {

    /**
     * Deletes with the File API; where that fails on a secondary volume, deletes through the tree
     * saved under "delete_file_tree_uri". True when the file is gone.
     */
    public static boolean deleteFile(Context context, File file) {
        if (!file.delete()) {
            String root = getSecondaryRoot(context, file);
            String treeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("delete_file_tree_uri", null);
            if (root != null && treeUri != null) {
                DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
                for (String name : file.getAbsolutePath().substring(root.length() + 1).split("/")) {
                    if (document != null) {
                        document = document.findFile(name);
                    }
                }
                if (document != null) {
                    document.delete();
                }
            }
        }
        return !file.exists();
    }

    /**
     * The file path of a file:// URI, null for any other.
     */
    public static String getPath(Context context, Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    /**
     * The File API may delete a file whose folder is writable.
     */
    public static boolean canDeleteDirectly(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && parent.canWrite();
    }

    /**
     * The file's MediaStore URI, null when MediaStore does not know it.
     */
    public static Uri getMediaUri(Context context, File file) {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(filesUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(filesUri, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public static boolean isOnSecondaryStorage(Context context, File file) {
        return getSecondaryRoot(context, file) != null;
    }

    /**
     * The root of the non-primary external volume that holds the file, or null.
     */
    private static String getSecondaryRoot(Context context, File file) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String root = dirs[i].getAbsolutePath();
                int cut = root.indexOf("/Android/");
                root = cut < 0 ? root : root.substring(0, cut);
                if (file.getAbsolutePath().startsWith(root + "/")) {
                    return root;
                }
            }
        }
        return null;
    }
}
