/*
 * Robolectric tests of SplashActivity: the list shows only the .mp4 files of the app's download
 * folder, by name, and the auto-save switch stores its state in the app's preferences, starts or
 * stops ClipboardMonitorService, and is restored from the preference on the next launch.
 */
package com.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.video.downloader.service.ClipboardMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void listsTheDownloadedVideosByName() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Video Downloader");
        folder.mkdirs();
        // Two .mp4 files and one other file: the .txt file must be left out, giving two rows.
        new File(folder, "kwai_1.mp4").createNewFile();
        new File(folder, "vigo_2.mp4").createNewFile();
        new File(folder, "notes.txt").createNewFile();

        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

        ViewGroup list = activity.findViewById(R.id.video_list);
        assertEquals(2, list.getChildCount());
        // Compared as sets because listFiles() gives no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("kwai_1.mp4", "vigo_2.mp4")),
                new HashSet<>(Arrays.asList(title(list, 0), title(list, 1))));
    }

    @Test
    public void autoSaveSwitchStoresTheChoiceAndStartsOrStopsTheService() {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("Video Downloader", Context.MODE_PRIVATE);
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        Switch autoSave = activity.findViewById(R.id.auto_save);
        // Fresh preferences hold no value, so the switch starts off and no service is started.
        assertFalse(autoSave.isChecked());
        assertEquals(null, shadowOf(activity).getNextStartedService());

        // performClick toggles the Switch, which fires the listener set in SplashActivity.
        autoSave.performClick();
        assertTrue(pref.getBoolean("isAutoSaveOn", false));
        assertService(shadowOf(activity).getNextStartedService());

        autoSave.performClick();
        assertFalse(pref.getBoolean("isAutoSaveOn", true));
        assertService(shadowOf(activity).getNextStoppedService());

        // The preference is set directly before a relaunch, so onCreate alone must read it, check
        // the switch and start the service without any click.
        pref.edit().putBoolean("isAutoSaveOn", true).commit();
        SplashActivity relaunched = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(((Switch) relaunched.findViewById(R.id.auto_save)).isChecked());
        assertService(shadowOf(relaunched).getNextStartedService());
    }

    private static String title(ViewGroup list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.video_title)).getText().toString();
    }

    private static void assertService(Intent intent) {
        // Checks only the target class of the intent, not its action or extras.
        assertEquals(ClipboardMonitorService.class.getName(), intent.getComponent().getClassName());
    }
}
