/*
 * Static helpers that send analytics event and screen-view hits through one shared Tracker. Each
 * send method checks the tracker for null first, so calls made while it is null, as init leaves
 * it, send nothing.
 */
package com.ixvovio;

import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    private static Tracker mTracker;

    public static void init(Application application) {

        // The cast throws ClassCastException unless the application passed in is a
        // DoninnAudioEditorApplication.
        DoninnAudioEditorApplication doninnApplication = ((DoninnAudioEditorApplication) application);
        mTracker = null;
    }

    public static void sendCategory(String category, String action) {
        if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    public static void sendCategory(String category, String action, String label) {
        if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void sendScreenName(String name) {
        if (mTracker != null) {
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
