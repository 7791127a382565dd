/*
 * Stand-in for the app's AdMob interstitial helper: the ad service is not rebuilt here,
 * so admobDisplay shows no ad and returns.
 */
package com.video.downloader.utils;

import android.content.Context;
import android.util.Log;

public class AppUtils {

    public static void admobDisplay(Context context) {
        Log.d("AppUtils", "interstitial ad stand-in: no ad shown");
    }
}
