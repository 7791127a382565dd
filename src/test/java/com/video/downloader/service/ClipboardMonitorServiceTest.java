/*
 * Robolectric tests of ClipboardMonitorService: the service is started the way the auto-save
 * switch starts it, a local VideoSite serves short links, pages and one empty clip.mp4, and each
 * test copies text to the clipboard and checks the single request handed to DownloadManager. setUp
 * makes network use on the main thread throw and gathers uncaught exceptions from any thread;
 * tearDown restores both defaults and fails the test if anything was gathered, so a lookup on the
 * main thread or a throw in a worker counts as a failure. The notification test checks the
 * foreground notification and its Stop action instead.
 */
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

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

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorServiceTest {

    @Rule
    public TemporaryFolder videos = new TemporaryFolder();

    private VideoSite site;
    private String host;
    private ServiceController<ClipboardMonitorService> controller;
    /**
     * Defaults saved at construction so tearDown can put them back; both are JVM-wide and would
     * otherwise leak into later tests.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * A thread-safe list, because the handler may add from worker threads while the test thread
     * reads it.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // An empty file is enough: the site only checks that the name exists in the folder.
        videos.newFile("clip.mp4");
        // Port 0 lets the system pick a free port, read back through getPort.
        site = new VideoSite(videos.getRoot(), 0);
        host = "//localhost:" + site.getPort();
        // as on a device: network on the main thread throws, and an uncaught exception ends the app
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // HTTP connections opened without an explicit proxy ask the default selector
                // before connecting, so a connection made on the main thread fails here as on a
                // device.
                if (Looper.getMainLooper().isCurrentThread()) {
                    throw new NetworkOnMainThreadException();
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // as a user does: the auto-save switch on SplashActivity starts the service
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        activity.findViewById(R.id.auto_save).performClick();
        // Builds the service from the intent the switch actually sent, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(ClipboardMonitorService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        site.stop();
        ProxySelector.setDefault(proxySelector);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        assertEquals(Collections.emptyList(), crashes);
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

        // Delivers the Stop action's intent to the running service as a second start command, id
        // 2.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);

        assertFalse(service.getSharedPreferences("Video Downloader", Context.MODE_PRIVATE).getBoolean("isAutoSaveOn", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void kwaiLinkQueuesTheVideoOfItsPage() throws Exception {
        copy("http:" + host + "/kwai/clip.mp4");
        // The short link redirects to a page whose og:video:url meta gives /video/clip.mp4, which
        // must be the queued address.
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
        // The expected scheme is https although the page gives a scheme-less //host address, so
        // the service must add https itself.
        assertQueued("https:" + host + "/video/clip.mp4", "Wait, Your TikTok Videos is downloading.");
    }

    @Test
    public void tikTokPageWithoutPlayAddressQueuesItsOgVideoUrl() throws Exception {
        // the Kwai page holds og:video:url and no play_addr
        copy("Check out this #TikTok http:" + host + "/kwai/clip.mp4");
        assertQueued("http:" + host + "/video/clip.mp4", "Wait, Your TikTok Videos is downloading.");
    }

    @Test
    public void clipsWithoutAVideoQueueNothingAndALinkAfterWordsIsQueued() throws Exception {
        copy("Saw it on TikTok and Vigo Video, no link");
        // A clip holding a URI and no text must be ignored without a crash.
        clipboard().setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/images/1")));
        // the Kwai page has no div.player-container
        copy("Watch this on Vigo Video http:" + host + "/kwai/clip.mp4");
        // Only this last clip matches, so exactly one request proves the three earlier clips
        // queued nothing.
        copy("Look at this Kwai video http:" + host + "/kwai/clip.mp4");
        assertQueued("http:" + host + "/video/clip.mp4", "Wait, Your Kawai Videos is downloading.");
    }

    @Test
    public void olderSaverCopyQueuesTheKwaiVideo() throws Exception {
        controller.destroy();
        // Runs a second clipboard service from the com.video.saver package after the first is
        // destroyed, and expects it to queue the same request.
        Robolectric.buildService(com.video.saver.service.ClipboardMonitorService.class).create();
        copy("Look at this Kwai video http:" + host + "/kwai/clip.mp4");
        assertQueued("http:" + host + "/video/clip.mp4", "Wait, Your Kawai Videos is downloading.");
    }

    private void copy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("", text));
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void assertQueued(String address, String description) throws InterruptedException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE));
        // Downloads are queued off the main thread, so the loop polls up to 200 × 50 ms = 10 s for
        // the first request.
        for (int i = 0; i < 200 && downloads.getRequestCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(address, request.getUri().toString());
        assertEquals(description, request.getDescription());
        assertEquals("Downloading", request.getTitle());
        assertEquals("video/mp4", request.getMimeType());
        // into the folder that the app's list shows
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Video Downloader"),
                new File(request.getDestination().getPath()).getParentFile());
    }
}
