/*
 * Runs as a foreground service that watches the clipboard and, when copied text contains an http
 * link, resolves it and queues a video download. onCreate registers the clip listener and posts
 * the ongoing notification. Each clip change starts a worker thread that reads the link's redirect
 * Location header without following it, then hands that target to an MTHread. MTHread fetches the
 * page with Jsoup and passes each og:video:url meta value to downloadVideo, which enqueues it with
 * DownloadManager. The notification's Stop action returns through onStartCommand, which turns
 * autosave off and stops the service, and onDestroy unregisters the listener.
 */
package com.video.saver.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.video.downloader.R;
import com.video.downloader.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClipboardMonitorService extends Service {

    private static final String TAG = "ClipboardManager";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Assigned in onCreate before the listener is registered, so the listener can always read it;
     * onDestroy still checks it for null.
     */
    private ClipboardManager mClipboardManager;
    /**
     * Listener to changes in the clipboard
     */
    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Called on the main thread for every primary clip change, whichever app made it.
            ClipData clipData = mClipboardManager.getPrimaryClip();
            // Ignore empty clips and clips without text
            if (clipData == null || clipData.getItemCount() == 0 || clipData.getItemAt(0).getText() == null) {
                return;
            }
            Log.d(TAG, "onPrimaryClipChanged" + clipData.getItemAt(0).getText());


            // Only the first clip item is used; any further items are ignored.
            final String url = clipData.getItemAt(0).getText().toString();
            Log.d(TAG, "make url " + url);

            // The link is resolved over the network, which Android forbids on the main thread
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Text qualifies if "http" appears anywhere in it, not only at the start.
                        if (url.contains("http")) {

                            URL extendedURL = null;
                            try {

                                extendedURL = new URL(url.substring(url.indexOf("http")));

                                Log.d(TAG, "call url " + extendedURL);

                                HttpURLConnection con = (HttpURLConnection) extendedURL.openConnection();
                                // With redirects off, the 3xx reply's Location header can be read
                                // directly; getHeaderField makes the request implicitly. A reply
                                // without that header yields null and nothing more happens.
                                con.setInstanceFollowRedirects(false);
                                // Resolve the short link through its redirect target
                                String fullURL = con.getHeaderField("location");

                                if (fullURL != null && !fullURL.isEmpty()) {
                                    Log.v(TAG, fullURL);
                                    // Page parsing gets its own thread, so this resolving thread
                                    // ends right after starting it.
                                    new MTHread(fullURL).start();
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "not found link ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the "Stop" action sent by the notification button has an effect; a null intent or
        // any other action leaves the service running.
        if (intent != null && "Stop".equals(intent.getAction())) {
            Log.d(TAG, "called to cancel service");

            SharedPreferences pref = getApplicationContext().getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isAutoSaveOn", false); // setting autosave false
            // commit writes synchronously, so the flag is stored before the service stops.
            editor.commit();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The listener stays registered until onDestroy removes it.
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);

        //Make this a foreground service.
        showForegroundNotification("Copy URL to instant download.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Worker that fetches the resolved page and scans it for video links; one is started per
     * resolved redirect.
     */
    private class MTHread extends Thread {
        String url;

        public MTHread(String url) {
            this.url = url;
        }


        @Override
        public void run() {
            super.run();

            try {
                // Network failures and non-success HTTP statuses surface as IOException, which is
                // caught below and only logged.
                Document doc = Jsoup.connect(url).get();
                Elements elements = doc.getElementsByTag("meta");

                for (Element element : elements) {
                    String content = element.attr("content");
                    String property = element.attr("property");

                    // Each matching meta tag triggers its own download, so a page declaring two
                    // video URLs queues two files.
                    if (property.equals("og:video:url")) {

                        downloadVideo(content);
                    }
                    Log.d(TAG, property + "  " + content);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void downloadVideo(String videoUrl) {

        if (null != videoUrl) {
            Log.e("SoupHelper", "post Called");
            StringBuilder stringBuilder = new StringBuilder();

            try {
                // Only the folder's name is used below, so the file lands under the public
                // Downloads directory in a subfolder named after the app.
                File mFolder = new File("/" + getResources().getString(R.string.app_name));

                if (!mFolder.exists()) {
                    mFolder.mkdir();
                }

                // The name is a fixed prefix plus the current time in milliseconds cast to int,
                // followed by ".mp4".
                stringBuilder.append("kwai_" + (int) System.currentTimeMillis());


                stringBuilder.append(".mp4");

                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("video/mp4");
                try {
                    // If setting the destination throws, the request still goes ahead with
                    // DownloadManager's default location.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mFolder.getName() + "/" + stringBuilder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                request.setTitle("Downloading");
                request.setDescription("Wait, Your Kawai Videos is downloading.");
                // The returned download id is not kept; progress and completion show only in the
                // system notification.
                downloadManager.enqueue(request);


            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }


    /**
     * Builds the ongoing notification: tapping it opens the launcher activity in a new task, and
     * its Stop button sends the "Stop" action back to this service.
     */
    private void showForegroundNotification(String contentText) {
        // Create intent that will bring our app to the front, as if it was tapped in the app
        // launcher
        Intent showTaskIntent = new Intent(getApplicationContext(), SplashActivity.class);
        showTaskIntent.setAction(Intent.ACTION_MAIN);
        showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        Intent myIntent = new Intent(this, ClipboardMonitorService.class);
        myIntent.setAction("Stop");

        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent, so only the newest one
        // stays valid.
        PendingIntent pStopSelf = PendingIntent.getService(this, 0,
                myIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name) + " ON")
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .addAction(0, "Stop", pStopSelf)
                .build();

        // Uses the fixed id 1, so calling this again replaces the same notification.
        startForeground(NOTIFICATION_ID, notification);
    }

}
