package com.video.downloader;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start under Robolectric: `mvn test -Dtest=Launch [-Dvideos=<folder>]` copies the folder's
 * files into the download folder, opens SplashActivity as the launcher does and prints what it shows.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Must be named like app_name, because that is the folder SplashActivity lists.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Video Downloader");
        folder.mkdirs();
        String videos = System.getProperty("videos");
        if (videos != null) {
            // Files.copy throws if the download folder already holds a file of that name.
            for (File video : new File(videos).listFiles()) {
                Files.copy(video.toPath(), new File(folder, video.getName()).toPath());
            }
        }

        // setupActivity runs onCreate through onResume, so the list is already filled when it is
        // read below.
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

        System.out.println("== " + activity.getTitle());
        Switch autoSave = activity.findViewById(R.id.auto_save);
        System.out.println("[" + (autoSave.isChecked() ? "x" : " ") + "] " + autoSave.getText());
        ViewGroup list = activity.findViewById(R.id.video_list);
        // The child count is the number of rows, because every row is built at once, one per
        // listed file.
        System.out.println("Downloaded videos (" + folder + "): " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.video_title)).getText());
        }
    }
}
