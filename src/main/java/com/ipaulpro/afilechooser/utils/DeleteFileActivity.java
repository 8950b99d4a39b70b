/*
 * Deletes the file paths passed in the "paths" string-array extra after the user confirms, and
 * reports RESULT_OK or RESULT_CANCELED to the caller. onCreate defaults the result to cancelled
 * and shows a confirmation dialog. startDelete then picks one of two routes: a MediaStore delete
 * request (request code 0x02), or a check for storage-tree write access that may send the user to
 * the document-tree picker first (request code 0x01). Both routes end in DeleteTask, which deletes
 * the files on a worker thread, counts successes and failures, sets the result with the paths
 * attached and finishes. The dialog, progress dialog and task are kept in fields so onDestroy can
 * dismiss or cancel them.
 */
package com.ipaulpro.afilechooser.utils;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;
import res.R;
import util.Config;
import util.FileUtils;

public class DeleteFileActivity extends AppCompatActivity {
        /**
         * Set once in onCreate and read by startDelete and DeleteTask; entries may be empty
         * strings, which are skipped rather than treated as errors.
         */
        private String[] paths;
        /**
         * Holds whichever dialog was shown last, the delete confirmation or the tree-access hint,
         * so onActivityResult and onDestroy can dismiss it.
         */
        private AlertDialog dialog;
        private ProgressDialog progressDialog;
        /**
         * A new task is created each time deletion starts, because an AsyncTask can be executed
         * only once.
         */
        private DeleteTask deleteTask;
        /**
         * Records the last code passed to setResultAndKeep.
         */
        private int resultCode;

        /**
         * The negative button calls cancel(), which runs the cancel listener, so Cancel, Back and
         * an outside tap all end the activity with RESULT_CANCELED. The OK button leads to the
         * tree picker instead. The dialog is not shown if the activity is already finishing.
         */
        private void showTreeAccessDialog() {
            dialog = new AlertDialog.Builder(DeleteFileActivity.this).
                    setMessage(getResources().getString(R.string.delete_selected_sdcardtree_access_hint)).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestTreeAccess();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DeleteFileActivity.this.setResultAndKeep(RESULT_CANCELED, getIntent());
                    finish();
                }
            }).create();
            if (!isFinishing()) {
                dialog.show();
            }
        }

        /**
         * The picker's answer comes back to onActivityResult under request code 0x01. If no app
         * can handle the intent, the activity ends cancelled.
         */
        private void requestTreeAccess() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 0x01);
            } catch (ActivityNotFoundException e) {
                setResultAndKeep(RESULT_CANCELED, getIntent());
                finish();
            }
        }

        /**
         * Every result change goes through here so the field and the activity's pending result
         * stay in step.
         */
        private void setResultAndKeep(int resultCode, Intent data) {
            this.resultCode = resultCode;
            super.setResult(resultCode, data);
        }

        @Override
        public void finish() {
            super.finish();
        }

        /**
         * Returns true only if the tree URI parses and a test file can be created in the tree and
         * then deleted. An empty string, an unparsable URI, a failed create or an IOException all
         * return false.
         */
        private static boolean canWriteToTree(Context context, String treePath) {
            if (TextUtils.isEmpty(treePath)) {
                return false;
            }
            Uri uri = null;
            try {
                uri = Uri.parse(treePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uri == null) {
                return false;
            }
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            int i = 0;
            try {
                // Probe write access by creating and removing an unused temporary file
                while (true) {
                    // Post-increment makes the first candidate TMPFILE0. If TMPFILE0 exists,
                    // TMPFILE1 is tried next, and so on, until a name is free, so no existing file
                    // is overwritten.
                    String tmpFileName = "TMPFILE" + i++;
                    if (documentFile.findFile(tmpFileName) == null) {
                        DocumentFile document = documentFile.createFile("text/plain", tmpFileName);
                        if (document == null) {
                            return false;
                        }
                        // If the resolver returns no stream, the file was still created, so the
                        // probe deletes it and still reports success.
                        OutputStream output = context.getContentResolver().openOutputStream(document.getUri());
                        if (output != null) {
                            output.write("...".getBytes());
                            output.close();
                        }
                        document.delete();
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * A path that is empty or no longer exists counts as deleted. Only an existing file
         * reaches FileUtils.deleteFile, whose return value becomes the result.
         */
        private static boolean tryDeleteFile(Context context, String path) {
            boolean succeed = true;
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                succeed = FileUtils.deleteFile(context, new File(path));
            }
            return succeed;
        }

        /**
         * Reads the key that onActivityResult writes after a tree grant; returns null if no tree
         * has been granted yet.
         */
        private static String getSavedTreeUri(Context context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            return sp.getString("delete_file_tree_uri", null);
        }

        /**
         * Only a task in the RUNNING state counts; a pending or finished task is not cancelled by
         * onDestroy.
         */
        private boolean isTaskRunning() {
            return deleteTask != null && deleteTask.getStatus() == AsyncTask.Status.RUNNING;
        }

        /**
         * Checks run in this order. If Config.checkTreePermission is off, access is granted. A
         * path that resolves under the primary external storage directory is also granted.
         * Otherwise the saved tree URI must match a persisted permission that has write access,
         * and the probe write in that tree must succeed. The loop stops at the first permission
         * that passes.
         */
        private boolean hasDeletePermission(Uri deleteFileUri) {
            if (!Config.checkTreePermission) {
                return true;
            }
            String realPathFromUri = FileUtils.getPath(DeleteFileActivity.this, deleteFileUri);
            if (!TextUtils.isEmpty(realPathFromUri) && realPathFromUri.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                return true;
            }
            String treeUriStr = getSavedTreeUri(DeleteFileActivity.this);
            if (TextUtils.isEmpty(treeUriStr)) {
                return false;
            }
            List<UriPermission> list = getContentResolver().getPersistedUriPermissions();
            if (list.isEmpty()) {
                return false;
            }
            boolean hasPermission = false;
            for (UriPermission perm : list) {
                if (perm != null && perm.getUri() != null && perm.getUri().toString().equals(treeUriStr) && perm.isWritePermission() && canWriteToTree(DeleteFileActivity.this, treeUriStr)) {
                    hasPermission = true;
                    break;
                }
            }
            return hasPermission;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Answer to the MediaStore delete request. On approval DeleteTask runs over all paths;
            // files the system has already removed no longer exist, so they count as successes
            // there.
            if (requestCode == 0x02) {
                if (resultCode == RESULT_OK) {
                    deleteTask = new DeleteTask();
                    deleteTask.execute();
                } else {
                    // Finishes with whatever result was set last, which is RESULT_CANCELED from
                    // onCreate unless something later changed it.
                    finish();
                }
                return;
            }
            if (requestCode == 0x01) {
                if (resultCode == RESULT_OK && data.getData() != null) {
                    final Uri treeUri = data.getData();
                    // Only the root of a non-primary volume is accepted, where the tree path ends
                    // in ':' and lacks "primary". Any other selection finishes without deleting.
                    if (treeUri.getPath().endsWith(":") && !treeUri.getPath().contains("primary") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // Taking a persistable grant keeps tree access across restarts;
                            // hasDeletePermission later matches it against the saved URI string.
                            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DeleteFileActivity.this);
                            // commit() writes synchronously, so the saved URI is already in place
                            // before any later permission check reads it.
                            sp.edit().putString("delete_file_tree_uri", treeUri.toString()).commit();
                        } catch (SecurityException e) {
                            return;
                        }
                        // If the probe write fails, the activity finishes without deleting.
                        if (canWriteToTree(DeleteFileActivity.this, treeUri.toString())) {
                            if (dialog != null) {
                                // dismiss() does not run the cancel listener, so closing the hint
                                // dialog here does not finish the activity before deletion starts.
                                dialog.dismiss();
                            }
                            deleteTask = new DeleteTask();
                            deleteTask.execute();
                            return;
                        }
                    }
                }
                // Leaving the picker without a usable tree ends the activity as cancelled.
                finish();
                return;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            paths = getIntent().getStringArrayExtra("paths");
            setResultAndKeep(RESULT_CANCELED, getIntent());
            if (paths == null || paths.length == 0) {
                setResultAndKeep(RESULT_OK, getIntent());
                finish();
            } else {
                showDeleteConfirmDialog();
            }
        }

        /**
         * Back or an outside tap runs the same cancelled-and-finish path as the Cancel button;
         * only the Delete button continues to startDelete.
         */
        private void showDeleteConfirmDialog() {
            if (!isFinishing()) {
                dialog = new AlertDialog.Builder(DeleteFileActivity.this).
                        setMessage(getResources().getString(R.string.delete_selected_msg)).
                        setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDelete();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultAndKeep(RESULT_CANCELED, getIntent());
                        finish();
                    }
                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResultAndKeep(RESULT_CANCELED, getIntent());
                        finish();
                    }
                }).create();
                dialog.show();
            }
        }

        /**
         * On the media route each path goes either to the direct-delete list or, if it has a media
         * URI, to the request list. A path with neither is dropped. For example, with one directly
         * deletable file, one media file and one unknown file, the request covers only the media
         * file, and DeleteTask later handles all paths. If both lists are empty the activity
         * finishes cancelled. If no media URIs were found, the task starts without a system
         * prompt.
         */
        public void startDelete() {
            if (paths == null || paths.length == 0) {
                setResultAndKeep(RESULT_OK, getIntent());
                finish();
            } else if (Config.useMediaDeleteRequest) {
                List<Uri> mediaUri = new ArrayList<>();
                List<String> deleteFilePath = new ArrayList<>();
                for (String path : paths) {
                    File file = new File(path);
                    if (FileUtils.canDeleteDirectly(file)) {
                        deleteFilePath.add(path);
                    } else {
                        Uri uri = FileUtils.getMediaUri(this, file);
                        if (uri != null) {
                            mediaUri.add(uri);
                        }
                    }
                }
                if (mediaUri.isEmpty() && deleteFilePath.isEmpty()) {
                    finish();
                } else if (mediaUri.isEmpty()) {
                    deleteTask = new DeleteTask();
                    deleteTask.execute();
                } else {
                    try {
                        final PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), mediaUri);
                        try {
                            // The system confirmation returns to onActivityResult as request code
                            // 0x02. If it cannot be launched, or createDeleteRequest rejects the
                            // URIs, the activity finishes cancelled.
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 0x02, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            finish();
                        }
                    } catch (IllegalArgumentException e) {
                        finish();
                    }
                }
            } else {
                // On the other route, only existing files on secondary storage that cannot be
                // deleted directly need tree access. The first such file without permission stops
                // the scan and leads to the tree-access dialog instead of deleting.
                boolean needObtainUriPermission = false;
                for (String path : paths) {
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists() && FileUtils.isOnSecondaryStorage(this, file) && !FileUtils.canDeleteDirectly(file)) {
                            Uri uri = Uri.fromFile(file);
                            if (!hasDeletePermission(uri)) {
                                needObtainUriPermission = true;
                                break;
                            }
                        }
                    }
                }
                if (!needObtainUriPermission) {
                    deleteTask = new DeleteTask();
                    deleteTask.execute();
                } else {
                    showTreeAccessDialog();
                }
            }
        }

        /**
         * Dismissing the dialogs here keeps them from outliving the window. A running task is
         * cancelled so it does not report back to a destroyed activity.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            if (dialog != null) {
                dialog.dismiss();
            }
            if (isTaskRunning()) {
                deleteTask.cancel(true);
                deleteTask = null;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Counts results in a two-element array: index 0 holds successes and index 1 holds
         * failures.
         */
        private class DeleteTask extends AsyncTask<Void, Void, Integer[]> {
            private final int successIndex = 0;
            private final int failureIndex = 1;

            /**
             * Any earlier spinner is replaced. The new one cannot be cancelled, so the user cannot
             * back out mid-deletion, and it is shown only while the activity is still alive.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(DeleteFileActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.deleting));
                progressDialog.setCancelable(false);
                progressDialog.setTitle(null);
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.show();
                }
            }

            /**
             * Cancellation is checked before each path, so a cancelled run returns the counts
             * reached so far. Empty paths are counted in neither slot, and paths that no longer
             * exist count as successes. For example, paths {"/a", "", "/gone"}, where /a deletes,
             * give {2, 0}.
             */
            protected Integer[] deleteFiles(Void... voids) {
                Integer[] results = new Integer[2];
                results[successIndex] = 0;
                results[failureIndex] = 0;
                if (isCancelled()) {
                    return results;
                }
                for (int i = 0; i < paths.length; i++) {
                    if (isCancelled()) {
                        break;
                    } else {
                        String path = paths[i];
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            if (tryDeleteFile(DeleteFileActivity.this, path)) {
                                results[successIndex]++;
                            } else {
                                results[failureIndex]++;
                            }
                        } else if (!TextUtils.isEmpty(path)) {
                            results[successIndex]++;
                        }
                    }
                }
                return results;
            }

            /**
             * Worked example for the rules below: a single empty path gives {0, 0}, so one success
             * is not counted and the result is RESULT_CANCELED. Two paths giving {1, 0} have no
             * failures, so the result is RESULT_OK. Both outcomes attach the original paths as
             * EXTRA_PATHS.
             */
            protected void showResult(Integer[] result) {
                super.onPostExecute(result);
                if (isCancelled()) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // With one path, OK requires that exactly one success was counted. With several
                // paths, OK and the success toast require that no deletion failed.
                if (paths.length == 1) {
                    if (result[successIndex] == 1) {
                        Toast.makeText(getApplicationContext(), R.string.deleted_success, Toast.LENGTH_SHORT).show();
                        setResultAndKeep(RESULT_OK, getIntent().putExtra("EXTRA_PATHS", paths));
                    } else {
                        setResultAndKeep(RESULT_CANCELED, getIntent().putExtra("EXTRA_PATHS", paths));
                    }
                } else if (result[failureIndex] == 0) {
                    Toast.makeText(getApplicationContext(), R.string.deleted_success, Toast.LENGTH_SHORT).show();
                    setResultAndKeep(RESULT_OK, getIntent().putExtra("EXTRA_PATHS", paths));
                } else {
                    setResultAndKeep(RESULT_CANCELED, getIntent().putExtra("EXTRA_PATHS", paths));
                }
                finish();
            }

            @Override
            protected Integer[] doInBackground(Void... voids) {
                return deleteFiles(voids);
            }

            @Override
            protected void onPostExecute(Integer[] result) {
                showResult(result);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
        }
    }
