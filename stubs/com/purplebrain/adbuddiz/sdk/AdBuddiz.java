/*
 * Stand-in for the AdBuddiz ad SDK, which no package registry serves. It has only the members
 * that DriveHenshinBeltActivity calls: each call is logged under the tag "AdBuddiz" with the
 * publisher key it was given, and no ad is fetched or shown.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public final class AdBuddiz {
    private static final String TAG = "AdBuddiz";
    private static String publisherKey;

    private AdBuddiz() {
    }

    /**
     * The level is only logged; every call still logs at info, unlike the real SDK, where this
     * sets its log verbosity.
     */
    public static void setLogLevel(AdBuddizLogLevel level) {
        log("setLogLevel " + level);
    }

    public static void setPublisherKey(String key) {
        publisherKey = key;
        log("setPublisherKey");
    }

    public static void cacheAds(Activity activity) {
        log("cacheAds");
    }

    public static void showAd(Activity activity) {
        log("showAd");
    }

    public static void onDestroy() {
        log("onDestroy");
    }

    private static void log(String call) {
        Log.i(TAG, call + " publisherKey=" + publisherKey);
    }
}
