package com.MeltaBex.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Asks for a rating once the app has been launched often enough over enough days.
 */
public class AppRater {

    static final int DAYS_UNTIL_PROMPT = 3;
    static final int LAUNCHES_UNTIL_PROMPT = 7;

    static final String PREFS = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";
    static final String FIRST_LAUNCH = "date_firstlaunch";

    public static void appLaunched(Context context, Tracker tracker) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && now >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs, tracker);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs,
                                       final Tracker tracker) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        send(tracker, "rate_button");
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                        openStore(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        send(tracker, "later_button");
                        // asks again after the next stretch of launches
                        prefs.edit().putLong(LAUNCH_COUNT, 0).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        send(tracker, "no_thanks_button");
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }

    private static void send(Tracker tracker, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel(label)
                .build());
    }

    /**
     * Opens this app's page in the store app, or on the web when no store app is installed.
     */
    public static void openStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
