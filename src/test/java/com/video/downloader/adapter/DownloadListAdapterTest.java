/*
 * Robolectric tests of the rows DownloadListAdapter builds in SplashActivity's list, each run with
 * one file in the app's download folder: the thumbnail gets a bitmap, a tap on it starts
 * VideoDetailActivity playing that file, and the delete icon asks first and removes the file and
 * its row only on the positive answer.
 */
package com.video.downloader.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.video.downloader.R;
import com.video.downloader.SplashActivity;
import com.video.downloader.VideoDetailActivity;
import com.video.downloader.model.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadListAdapterTest {

    private File video;
    private SplashActivity activity;
    private ViewGroup list;

    @Before
    public void setUp() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Video Downloader");
        folder.mkdirs();
        video = new File(folder, "kwai_1.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The file holds an 8×8 PNG instead of video data, so an image decoder can read it for
            // the thumbnail test.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = Robolectric.setupActivity(SplashActivity.class);
        list = activity.findViewById(R.id.video_list);
    }

    @Test
    public void rowShowsTheThumbnailThroughGlide() throws Exception {
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.thumbnail_image);
        // The image load finishes asynchronously; the loop runs queued main-looper tasks and waits
        // up to 200 × 50 ms = 10 s for the bitmap to arrive.
        for (int i = 0; i < 200 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tappingTheThumbnailOpensAndPlaysThatVideo() {
        list.getChildAt(0).findViewById(R.id.thumbnail_image).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Clearing the static field shows that the detail screen gets its path from the intent
        // alone.
        Video.video = null; // as when the screen is restored after the process was killed
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        VideoView player = (VideoView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(video.getPath(), shadowOf(player).getVideoPath());
        // START means start() was called on the player.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void deleteAsksToConfirmAndOnlyYesDeletesTheFileAndItsRow() {
        // Negative answer first: the file and the row must both survive before the positive answer
        // is tried.
        assertEquals("Confirm Delete", delete(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(video.exists());
        assertEquals(1, list.getChildCount());

        delete(DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertEquals(0, list.getChildCount());
    }

    private String delete(int answer) {
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(answer).performClick();
        // Runs tasks posted to the main looper by the button's listener before the caller checks
        // the file and the row count.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the dialog title so the caller can check its wording.
        return shadowOf(dialog).getTitle().toString();
    }
}
