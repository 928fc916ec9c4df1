package com.MeltaBex.magnifyingglassflashlightplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheMagnifier() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        assertTrue(OpenCVLoader.initDebug());
        assertEquals(" x 2.0", ((TextView) activity.findViewById(R.id.tZoomLevel)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bFlash).getVisibility());
    }

    private static android.support.v7.app.AlertDialog licenceDialog(MainActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("wrongDialog");
        return (android.support.v7.app.AlertDialog) fragment.getDialog();
    }

    @Test
    public void refusedLicenceShowsTheDialogThatClosesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        assertTrue(licenceDialog(activity).isShowing());
        assertFalse(prefs.getBoolean("licensia", true));

        licenceDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineNeverLicensedShowsTheDialogWithoutAsking() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(licenceDialog(activity).isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("licensia"));
    }

    @Test
    public void otherVersionIsWarnedOfOncePerStart() {
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.MeltaBex.magnifyingglassflashlight";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        ((App) RuntimeEnvironment.getApplication()).setShowPopups(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You already have Magnifying Glass Flashlight", shadowOf(warning).getTitle());

        controller.recreate();
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }
}
