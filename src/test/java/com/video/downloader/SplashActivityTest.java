package com.video.downloader;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void listsTheDownloadedVideosByName() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory("Video Downloader");
        folder.mkdirs();
        new File(folder, "kwai_1.mp4").createNewFile();
        new File(folder, "vigo_2.mp4").createNewFile();
        new File(folder, "notes.txt").createNewFile();

        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.video_list);
        assertEquals(2, list.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList("kwai_1.mp4", "vigo_2.mp4")),
                new HashSet<>(Arrays.asList(title(list, 0), title(list, 1))));
    }

    private static String title(ViewGroup list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.video_title)).getText().toString();
    }
}
