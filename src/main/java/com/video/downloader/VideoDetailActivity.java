/*
 * Plays the video whose path arrives in the starting intent's videoUrl extra, in a VideoView
 * created in code and used as the whole content view.
 */
package com.video.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

public class VideoDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoPath(getIntent().getStringExtra("videoUrl"));
        videoView.start();
    }
}
