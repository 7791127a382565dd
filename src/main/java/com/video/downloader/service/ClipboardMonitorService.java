/*
 * Runs as a foreground service that watches the system clipboard and turns a copied link into a
 * video download queued through DownloadManager. Each change to the clipboard starts a worker
 * thread. That thread picks one of three branches by text markers in the clip, requests the link
 * without following redirects and passes the "location" header to MTHreadt, MTHreadv or MTHreadk.
 * Each of these fetches the page with Jsoup, pulls a media URL out of it and calls the matching
 * download method, which names the file from a prefix and the time and enqueues it under the
 * public Downloads folder. The listener is registered in onCreate and removed in onDestroy, and
 * the notification's "Stop" action turns the isAutoSaveOn preference off and stops the service.
 */
package com.video.downloader.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClipboardMonitorService extends Service {
    private static final String TAG = "ClipboardManager";
    /**
     * Id handed to startForeground; startForeground rejects 0, so this value must stay nonzero.
     */
    private static final int NOTIFICATION_ID = 1;

    private ClipboardManager mClipboardManager;
    /**
     * Called on the main thread for each primary-clip change; only the text of the first clip item
     * is examined.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener
            = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            final ClipData clip = mClipboardManager.getPrimaryClip();
            // Ignore empty clips and clips without text
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            // The links are resolved over the network, which Android forbids on the main thread
            new Thread() {
                @Override
                public void run() {
                    String newClip = clip.getItemAt(0).getText().toString();
                    Log.d(TAG, "make url " + newClip);
                    if (newClip.contains("http")) {
                        if (newClip.contains("TikTok")) {
                            newClip = newClip.substring(newClip.indexOf("http"));
                            URL url;
                            try {
                                url = new URL(newClip);
                                Log.d(TAG, "call url " + url);
                                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                                // Redirects are not followed so the redirect target can be read
                                // from the location header; getHeaderField connects on its own. If
                                // there is no location header, nothing more happens for this clip.
                                ucon.setInstanceFollowRedirects(false);
                                String location = ucon.getHeaderField("location");
                                if (location != null && !location.isEmpty()) {
                                    Log.v(TAG, location);
                                    new MTHreadt(location).start();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (newClip.contains("Vigo")) {
                            newClip = newClip.substring(newClip.indexOf("http"));
                            URL url;
                            try {
                                url = new URL(newClip);
                                Log.d(TAG, "call url " + url);
                                final HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                                ucon.setInstanceFollowRedirects(false);
                                // This branch reads the response code only to log it; the location
                                // header comes from the same response.
                                int responseCode = ucon.getResponseCode();
                                Log.d(TAG, "Response code " + responseCode);
                                String location = ucon.getHeaderField("location");
                                if (location != null && !location.isEmpty()) {
                                    Log.v(TAG, location);
                                    new MTHreadv(location).start();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any link that matches neither marker ends here and is resolved the
                            // same way, then scanned by MTHreadk.
                            URL url;
                            try {
                                url = new URL(newClip.substring(newClip.indexOf("http")));
                                Log.d(TAG, "call url " + url);
                                final HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                                ucon.setInstanceFollowRedirects(false);
                                String location = ucon.getHeaderField("location");
                                if (location != null && !location.isEmpty()) {
                                    Log.v(TAG, location);
                                    new MTHreadk(location).start();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.d(TAG, "not found link ");
                    }
                }
            }.start();
        }

    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent whose action is "Stop", the one the notification action sends, does
        // anything here. A null intent, which is possible when the system restarts the service,
        // falls through.
        if (intent != null && "Stop".equals(intent.getAction())) {
            Log.d(TAG, "called to cancel service");
            final SharedPreferences pref
                    = getApplicationContext().getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isAutoSaveOn", false);
            editor.commit();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering in onCreate rather than onStartCommand gives one listener per service
        // instance, even when the service is started again.
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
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
        // Binding is not supported; clients can only start the service.
        return null;
    }

    /*...............GET VIDEO URL KWAI.............*/
    private class MTHreadk extends Thread {
        /**
         * Redirect target taken from the location header; the page at this address is scanned for
         * meta tags.
         */
        String url;

        public MTHreadk(String video_url) {
            this.url = video_url;

        }

        @Override
        public void run() {
            super.run();
            try {
                // The fetch runs on this background thread; network failures and HTTP error
                // statuses raise IOException and are only printed.
                Document doc = Jsoup.connect(url).get();
                Elements elements = doc.getElementsByTag("meta");

                for (Element element : elements) {
                    String content = element.attr("content");
                    String property = element.attr("property");
                    // Every meta tag whose property is og:video:url starts a download, so a page
                    // with several such tags queues several downloads. Every meta tag is logged.
                    if (property.equals("og:video:url")) {
                        downloadKwaiVideo(content);
                    }
                    Log.d(TAG, property + "  " + content);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /*...............GET VIDEO URL VIGO.............*/
    private class MTHreadv extends Thread {
        String url;

        public MTHreadv(String video_url) {
            this.url = video_url;

        }
        @Override
        public void run() {
            super.run();
            try {
                Document doc = Jsoup.connect(url).get();
                // Elements.attr returns the data-src of the first matched div that has it, or ""
                // if none does; an empty value skips the download.
                String content = doc.select("div.player-container").attr("data-src");
                if(!content.isEmpty()){
                    downloadVigoVideo(content);
                }
                Log.d(TAG,"content " + content);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /*...............GET VIDEO URL TIKTOK.............*/
    private class MTHreadt extends Thread {
        String url;

        public MTHreadt(String video_url) {
            this.url = video_url;

        }

        @Override
        public void run() {
            super.run();
            try {
                // The page is requested with a fixed mobile-browser user-agent string instead of
                // Jsoup's default.
                Document doc = Jsoup.connect(url).
                        userAgent("Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F)" +
                                " AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30").get();
                // The default result is the og:video:url meta content, or "" if that tag is
                // absent. It is replaced below when the page source contains the play_addr marker.
                String finalUrl = doc.select("meta[property=og:video:url]").attr("content");

                if(doc.toString().contains("\"play_addr\":{\"url_list\":[")){
                    Log.e("VIDEO URL;  ",doc.toString().substring(doc.toString().indexOf("\"play_addr\":{\"url_list\":[")).split(",")[0].replace("\"play_addr\":{\"url_list\":[",""));

                    Log.e("contains","true");
                    String output = doc.toString().substring(doc.toString().indexOf("\"play_addr\":{\"url_list\":[")).split(",")[0]
                            .replace("\"play_addr\":{\"url_list\":[","");
                    finalUrl = "https:"+output.replace("\"","");

                }else{
                    Log.e("contains","false");
                }
                downloadTikTokVideo(finalUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /*..............download tiktok video.............*/

    private void downloadTikTokVideo(String videoLink) {
        // Only a null link is skipped. An exception from Uri parsing or the Request constructor,
        // such as the IllegalArgumentException thrown for a non-HTTP(S) URI, is caught below and
        // printed, and nothing is enqueued.
        if (videoLink != null) {
            Log.e("SoupHelper", "post Called");
            StringBuilder mbuilder = new StringBuilder();
            try {
                // mFolder is used only for its name. The file lands in Downloads/<app_name>/ on
                // external storage through setDestinationInExternalPublicDir, not at this
                // root-level path.
                File mFolder = new File("/" + getResources().getString(R.string.app_name));

                if (!mFolder.exists())
                    mFolder.mkdir();

                // The file name is a prefix, the current time in milliseconds cast to int, and
                // ".mp4".
                mbuilder.append("tiktok_" + (int) System.currentTimeMillis());
                mbuilder.append(".mp4");

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.
                        Request(Uri.parse(videoLink));


                // The notification stays visible while the download runs and after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("video/mp4");
                try {
                    // If the public directory cannot be used, setDestinationInExternalPublicDir
                    // throws. The catch lets the request be enqueued anyway, with
                    // DownloadManager's default destination.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            mFolder.getName() + "/" + mbuilder.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }


                request.setTitle("Downloading");
                request.setDescription("Wait, Your TikTok Videos is downloading.");

                // The id returned by enqueue is not kept, so the service does not track the
                // download afterwards.
                downloadManager.enqueue(request);

            } catch (Exception e) {

                try {
                    e.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }

            }
        }
    }

    /*..............download Kwai video.............*/

    private void downloadKwaiVideo(String videoLink) {
        // Same steps as downloadTikTokVideo, differing only in the file prefix and description
        // text; MTHreadk calls it once per matching meta tag.
        if (videoLink != null) {
            Log.e("SoupHelper", "post Called");
            StringBuilder mbuilder = new StringBuilder();
            try {
                File mFolder = new File("/" + getResources().getString(R.string.app_name));

                if (!mFolder.exists())
                    mFolder.mkdir();

                mbuilder.append("kwai_" + (int) System.currentTimeMillis());
                mbuilder.append(".mp4");

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.
                        Request(Uri.parse(videoLink));


                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("video/mp4");
                try {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            mFolder.getName() + "/" + mbuilder.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }


                request.setTitle("Downloading");
                request.setDescription("Wait, Your Kawai Videos is downloading.");

                downloadManager.enqueue(request);

            } catch (Exception e) {

                try {
                    e.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }

            }
        }
    }

    /*..............download Vigo video.............*/

    private void downloadVigoVideo(String videoLink) {
        // Same steps again, with its own prefix and description; MTHreadv calls it only with a
        // non-empty data-src.
        if (videoLink != null) {
            Log.e("SoupHelper", "post Called");
            StringBuilder mbuilder = new StringBuilder();
            try {
                File mFolder = new File("/" + getResources().getString(R.string.app_name));

                if (!mFolder.exists())
                    mFolder.mkdir();

                mbuilder.append("vigo_" + (int) System.currentTimeMillis());
                mbuilder.append(".mp4");

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.
                        Request(Uri.parse(videoLink));


                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("video/mp4");
                try {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            mFolder.getName() + "/" + mbuilder.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }


                request.setTitle("Downloading");
                request.setDescription("Wait, Your Vigo Videos is downloading.");

                downloadManager.enqueue(request);

            } catch (Exception e) {

                try {
                    e.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }

            }
        }
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground. Tapping its body
     * opens SplashActivity as a launcher start would, and its "Stop" action delivers the "Stop"
     * intent to onStartCommand.
     */
    private void showForegroundNotification(String contentText) {
        // Create intent that will bring our app to the front, as if it was tapped in the app
        // launcher
        Intent showTaskIntent = new Intent(getApplicationContext(), SplashActivity.class);
        showTaskIntent.setAction(Intent.ACTION_MAIN);
        showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent stopSelf = new Intent(this, ClipboardMonitorService.class);
        stopSelf.setAction("Stop");
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent and updates its extras.
        // FLAG_CANCEL_CURRENT cancels any earlier stop PendingIntent, so only the newest one
        // works.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, showTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name) + " ON")
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .addAction(0, "Stop", pStopSelf)
                .build();

        // Called from onCreate, so the service is in the foreground from its first start.
        startForeground(NOTIFICATION_ID, notification);
    }

}
