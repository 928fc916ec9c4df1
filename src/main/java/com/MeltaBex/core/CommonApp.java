package com.MeltaBex.core;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application shared by the apps: starts Flurry, hands out one GA tracker and keeps whether the
 * start-up popups may still show in this process.
 */
public abstract class CommonApp extends Application {

    private Tracker mTracker;

    // true at each process start, so the popups show once and not again on rotation
    private boolean showPopups = true;

    @Override
    public void onCreate() {
        super.onCreate();
        new FlurryAgent.Builder().build(this, getFlurryApiKey());
    }

    /**
     * Gets the default Tracker for this Application.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getGaConfigResId());
        }
        return mTracker;
    }

    public boolean isShowPopups() {
        return showPopups;
    }

    public void setShowPopups(boolean showPopups) {
        this.showPopups = showPopups;
    }

    public abstract String getFlurryApiKey();

    public abstract int getGaConfigResId();
}
