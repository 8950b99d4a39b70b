/*
 * Passes a path and a title to this activity through intent extras. onCreate reads the same "path"
 * and "title" keys back, makes a VideoView with a MediaController the whole content view, and
 * starts playback at once.
 */
package com.galvolix.videoplayer.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that plays one video file, with the given title.
 */
public class VideoPlayer extends AppCompatActivity {

    public static void play(Context context, String path, String title) {
        // These extra keys must match the ones onCreate reads, or the title and path arrive as
        // null.
        context.startActivity(new Intent(context, VideoPlayer.class)
                .putExtra("path", path)
                .putExtra("title", title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        setTitle(getIntent().getStringExtra("title"));
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.start();
    }
}
