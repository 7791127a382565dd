package com.video.downloader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.video.downloader.R;
import com.video.downloader.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorServiceTest {

    @Rule
    public TemporaryFolder videos = new TemporaryFolder();

    private VideoSite site;
    private String host;
    private ServiceController<ClipboardMonitorService> controller;

    @Before
    public void setUp() throws Exception {
        videos.newFile("clip.mp4");
        site = new VideoSite(videos.getRoot(), 0);
        host = "//localhost:" + site.getPort();
        // as a user does: the auto-save switch on SplashActivity starts the service
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        activity.findViewById(R.id.auto_save).performClick();
        controller = Robolectric.buildService(ClipboardMonitorService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void notificationOpensTheAppAndItsStopActionTurnsAutoSaveOff() {
        ClipboardMonitorService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Video Downloader ON", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Copy URL to instant download.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop", notification.actions[0].title);

        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);

        assertFalse(service.getSharedPreferences("Video Downloader", Context.MODE_PRIVATE).getBoolean("isAutoSaveOn", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void kwaiLinkQueuesTheVideoOfItsPage() throws Exception {
        copy("http:" + host + "/kwai/clip.mp4");
        assertQueued("http:" + host + "/video/clip.mp4", "Wait, Your Kawai Videos is downloading.");
    }

    @Test
    public void vigoShareTextQueuesThePlayersVideo() throws Exception {
        copy("Watch this on Vigo Video http:" + host + "/vigo/clip.mp4");
        assertQueued("http:" + host + "/video/clip.mp4", "Wait, Your Vigo Videos is downloading.");
    }

    @Test
    public void tikTokShareTextQueuesThePlayAddress() throws Exception {
        copy("Check out this #TikTok http:" + host + "/tiktok/clip.mp4");
        assertQueued("https:" + host + "/video/clip.mp4", "Wait, Your TikTok Videos is downloading.");
    }

    @Test
    public void tikTokPageWithoutPlayAddressQueuesItsOgVideoUrl() throws Exception {
        // the Kwai page holds og:video:url and no play_addr
        copy("Check out this #TikTok http:" + host + "/kwai/clip.mp4");
        assertQueued("http:" + host + "/video/clip.mp4", "Wait, Your TikTok Videos is downloading.");
    }

    @Test
    public void textWithoutLinkQueuesNothing() throws Exception {
        copy("Saw it on TikTok and Vigo Video, no link");
        copy("http:" + host + "/kwai/clip.mp4");
        assertQueued("http:" + host + "/video/clip.mp4", "Wait, Your Kawai Videos is downloading.");
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    private void assertQueued(String address, String description) throws InterruptedException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < 200 && downloads.getRequestCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(address, request.getUri().toString());
        assertEquals(description, request.getDescription());
        assertEquals("Downloading", request.getTitle());
        assertEquals("video/mp4", request.getMimeType());
    }
}
