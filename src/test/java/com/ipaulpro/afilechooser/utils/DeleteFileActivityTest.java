/*
 * Robolectric tests of DeleteFileActivity, which is started with a "paths" string-array extra and
 * shows a confirm dialog. The tests press the dialog's buttons, wait for the background delete,
 * and check which files remain, the toast, the result code and the EXTRA_PATHS answer. Other cases
 * cover an empty list, cancelling, returning from the folder picker with request code 0x01, and
 * the MediaStore delete request with request code 0x02. A test ContentProvider registered under
 * MediaStore.AUTHORITY answers that request.
 */
package com.ipaulpro.afilechooser.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class DeleteFileActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeleteFileActivity start(String... paths) {
        // The varargs arrive as a String[] stored under "paths". With no arguments this is an
        // empty array, not null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteFileActivity.class).putExtra("paths", paths);
        return Robolectric.buildActivity(DeleteFileActivity.class, intent).setup().get();
    }

    /** Presses a button of the latest dialog; the dialog hands the click on through the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The delete runs on AsyncTask's threads; its result comes back to the main looper. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, which is about 5 seconds. It idles the main looper
        // each round so the posted result can run. The assertion fails the test if the activity
        // never finishes.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    private static int resultCode(Activity activity) {
        // Returns the code the activity last passed to setResult.
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void deletesTheConfirmedFilesAndAnswersOk() throws Exception {
        File first = folder.newFile("a.mp3");
        File second = folder.newFile("b.mp3");
        String[] paths = {first.getPath(), second.getPath()};
        // Both files exist before the dialog is shown. After confirming, both should be gone, the
        // deleted_success toast shown, and RESULT_OK returned with the same paths in the same
        // order.
        DeleteFileActivity activity = start(paths);
        // The message is delete_selected_msg, also when there are several files.
        assertEquals(activity.getString(R.string.delete_selected_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        press(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(activity);
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(activity.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, resultCode(activity));
        assertArrayEquals(paths, shadowOf(activity).getResultIntent().getStringArrayExtra("EXTRA_PATHS"));
    }

    @Test
    public void cancellingKeepsTheFiles() throws IOException {
        File file = folder.newFile("a.mp3");
        DeleteFileActivity activity = start(file.getPath());
        // The negative button and a plain cancel of the dialog both finish with RESULT_CANCELED
        // and leave the file in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, resultCode(activity));

        activity = start(file.getPath());
        // cancel() goes through the dialog's cancel listener rather than a button. Idling the
        // looper delivers it.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
        assertTrue(file.exists());
    }

    @Test
    public void nothingToDeleteAnswersOkAtOnce() {
        // An empty paths array skips the dialog and finishes at once with RESULT_OK.
        DeleteFileActivity activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, resultCode(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void answersOkOnlyWhenEveryPathIsGone() throws Exception {
        // A folder that is not empty cannot be deleted.
        File full = folder.newFolder("full");
        new File(full, "inside.mp3").createNewFile();
        // File.delete on a folder that is not empty returns false and the folder remains, so the
        // answer is RESULT_CANCELED.
        DeleteFileActivity activity = start(full.getPath());
        press(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(activity);
        assertTrue(full.exists());
        assertEquals(Activity.RESULT_CANCELED, resultCode(activity));

        File file = folder.newFile("a.mp3");
        // The deletable file is still deleted, but because one path remains the answer is
        // RESULT_CANCELED, and no success toast is shown.
        activity = start(file.getPath(), full.getPath());
        press(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(activity);
        assertFalse(file.exists());
        assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
        assertEquals(0, ShadowToast.shownToastCount());

        // A file that is already gone counts as deleted.
        activity = start(new File(folder.getRoot(), "gone.mp3").getPath());
        press(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(activity);
        // The missing file is already gone, so every path counts as deleted and the answer is
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, resultCode(activity));
    }

    @Test
    public void leavingTheFolderPickerEndsAsCancelled() throws IOException {
        File file = folder.newFile("a.mp3");
        DeleteFileActivity activity = start(file.getPath());
        // 0x01 is the request code of the folder picker. A RESULT_CANCELED with no data finishes
        // as cancelled and deletes nothing.
        shadowOf(activity).callOnActivityResult(0x01, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
        assertTrue(file.exists());
    }

    @Test
    public void aFileTheFileApiMayNotDeleteGoesToMediaStore() throws Exception {
        // Registers MediaProvider as the MediaStore authority, so the _ID lookup in
        // FileUtils.getMediaUri and MediaStore.createDeleteRequest both reach it.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        // A folder that does not exist is not writable, even for root.
        String path = new File(folder.getRoot(), "locked/song.mp3").getPath();
        // Both answers of the system prompt are tried. The activity's result code must equal the
        // answer.
        for (int answer : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            DeleteFileActivity activity = start(path);
            press(DialogInterface.BUTTON_POSITIVE);
            // The activity launches the IntentSender of the PendingIntent that the provider
            // returned.
            assertEquals(MediaProvider.request, shadowOf(activity).getLastIntentSenderRequest().intentSender);
            // 0x02 is the request code of the delete request. The answer is delivered as the
            // system prompt would deliver it.
            shadowOf(activity).callOnActivityResult(0x02, answer, null);
            awaitFinish(activity);
            assertEquals(answer, resultCode(activity));
        }
        // The request names the file by the id the query returned, 7, appended to the external
        // Files URI.
        assertEquals(Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "7"), MediaProvider.asked);
    }

    /** MediaStore's side, which the host gives: it knows the file as id 7 and answers the delete request. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance recorded in its last call.
         */
        static android.content.IntentSender request;
        static Uri asked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets one row whose first column is 7, whatever the selection, so any
            // path maps to id 7. getMediaUri asks only for _ID.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7L});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // createDeleteRequest passes the URIs as ClipData under EXTRA_CLIP_DATA; the first
            // item is the file being asked about.
            asked = ((ClipData) extras.getParcelable(MediaStore.EXTRA_CLIP_DATA)).getItemAt(0).getUri();
            // FLAG_IMMUTABLE sets the mutability of the PendingIntent, which newer platform levels
            // require to be stated.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, new Intent("delete"), PendingIntent.FLAG_IMMUTABLE);
            request = pendingIntent.getIntentSender();
            Bundle result = new Bundle();
            // The PendingIntent under EXTRA_RESULT is what createDeleteRequest hands back to the
            // activity.
            result.putParcelable(MediaStore.EXTRA_RESULT, pendingIntent);
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
