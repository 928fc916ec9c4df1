package com.MeltaBex.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.MeltaBex.magnifyingglassflashlightplus.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void asksAfterEnoughLaunchesAndDaysUntilNoThanks() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int launch = 2; launch <= AppRater.LAUNCHES_UNTIL_PROMPT; launch++) {
            AppRater.appLaunched(activity, activity.app.getDefaultTracker());
        }
        // enough launches, too few days
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.getSharedPreferences(AppRater.PREFS, 0).edit().putLong(AppRater.FIRST_LAUNCH,
                System.currentTimeMillis() - AppRater.DAYS_UNTIL_PROMPT * DAY).commit();
        AppRater.appLaunched(activity, activity.app.getDefaultTracker());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppRater.appLaunched(activity, activity.app.getDefaultTracker());
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
