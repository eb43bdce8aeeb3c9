/*
 * Creates one static tracker on first use and sends a screen-view hit under the given name through
 * it.
 */
package net.calvaria.krdrive.utils;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.calvaria.krdrive.R;

/**
 * Reports screen views to Google Analytics through one tracker for the app, made on first use for
 * the tracking id in R.string.ga_tracking_id.
 */
public class GoogleAnalyticsRequest {
    /**
     * Shared by every caller and written only inside the synchronized method, so two first calls
     * cannot build two trackers.
     */
    static Tracker tracker;

    public static synchronized void setRequestAnalytics(Activity activity, String screenName) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(activity.getApplicationContext())
                    .newTracker(activity.getString(R.string.ga_tracking_id));
        }
        // The name stays set on the tracker, so the hit built next carries it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
