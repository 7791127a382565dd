/*
 * Shows the app's start screen: a switch that keeps the auto-save choice in shared preferences
 * under isAutoSaveOn and starts or stops ClipboardMonitorService, and a list of the .mp4 files in
 * the app's folder under the public Downloads directory. The switch is set from the stored value
 * before its listener is attached, so restoring it does not fire the listener. A stored on value
 * starts the service directly.
 */
package com.video.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.video.downloader.adapter.DownloadListAdapter;
import com.video.downloader.model.Video;
import com.video.downloader.service.ClipboardMonitorService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final SharedPreferences pref = getApplicationContext().getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        final Intent service = new Intent(this, ClipboardMonitorService.class);
        Switch autoSave = findViewById(R.id.auto_save);
        autoSave.setChecked(pref.getBoolean("isAutoSaveOn", false));
        if (autoSave.isChecked()) {
            startService(service);
        }
        autoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the value is stored before the service starts
                // or stops.
                pref.edit().putBoolean("isAutoSaveOn", isChecked).commit();
                if (isChecked) {
                    startService(service);
                } else {
                    stopService(service);
                }
            }
        });

        List<Video> videos = new ArrayList<>();
        // listFiles() gives null when the folder doesn't exist yet or can't be read; the check
        // below leaves the list empty then.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                getString(R.string.app_name)).listFiles();
        if (files != null) {
            for (File file : files) {
                // The suffix test is case-sensitive, so a file named clip.MP4 is left out.
                if (file.getName().endsWith(".mp4")) {
                    videos.add(new Video(file.getName(), file.getPath(), file.getPath()));
                }
            }
        }
        RecyclerView videoList = findViewById(R.id.video_list);
        videoList.setLayoutManager(new LinearLayoutManager(this));
        videoList.setAdapter(new DownloadListAdapter(this, videos));
    }
}
