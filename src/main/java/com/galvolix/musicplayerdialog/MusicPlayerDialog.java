/*
 * Prepares a MediaPlayer on the given path before any UI is shown, and only when that succeeds
 * shows an AlertDialog titled with the file name and starts playback. Dismissing the dialog, by
 * its close button or otherwise, stops and releases the player, so the player lasts exactly as
 * long as the dialog.
 */
package com.galvolix.musicplayerdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import media.converter.base.R;

/**
 * A dialog, titled with the file's name, that plays the file until it is dismissed.
 */
public class MusicPlayerDialog {

    public static void show(Activity activity, String path) {
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            // Any failure in setDataSource or prepare releases the player before returning, and a
            // toast is shown instead of the dialog.
            player.release();
            Toast.makeText(activity, R.string.fmc_unable_play, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(new File(path).getName())
                .setPositiveButton(R.string.fmc_close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        player.stop();
                        player.release();
                    }
                })
                .show();
        // Playback starts only after the dialog, with its dismiss listener, is showing.
        player.start();
    }
}
