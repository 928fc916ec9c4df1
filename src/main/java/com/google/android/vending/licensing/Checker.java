/*
 * Runs a licensing check for an activity and falls back to a cached result when it can't reach the
 * server. checkLicense builds a LicenseChecker whose ServerManagedPolicy stores its data keyed by
 * the salt, the package name and ANDROID_ID. doCheck then either sends the request with
 * MyLicenseCheckerCallback or, when offline, reads the cached flag. The callback records allow and
 * deny results in the default SharedPreferences under WAS_LICENSED. WrongLicenseDialog is shown
 * when access is denied or when no earlier success is recorded.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * checking the license
 */
public class Checker {

    private static final String TAG = Checker.class.getName();
    /**
     * Preference key for the cached result. allow writes true and dontAllow writes false, while
     * the offline and error paths read it with a default of false, so a device that never got an
     * answer counts as unlicensed.
     */
    private String WAS_LICENSED = "licensia";

    // the activity
    private AppCompatActivity activity;

    // salt
    private byte[] SALT;
    private String BASE64_PUBLIC_KEY;

    // A handler on the UI thread.
    private Handler mHandler;

    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;

    /**
     * Static, so it is shared by all instances and outlives activity recreation. While it is true,
     * checkLicense on any Checker returns without building a new LicenseChecker.
     */
    private static boolean checkingLicense = false;


    /**
     * ctor
     */
    public Checker(AppCompatActivity activity, byte[] SALT, String BASE64_PUBLIC_KEY) {
        this.activity = activity;
        this.SALT = SALT;
        this.BASE64_PUBLIC_KEY = BASE64_PUBLIC_KEY;
    }

    /**
     * check the license
     */
    public void checkLicense() {

        // When this is skipped, mHandler and mChecker stay null for this instance, which is why
        // onDestroy checks for null.
        if (!checkingLicense) {

            // new Handler() binds to the thread that calls checkLicense, so displayResult can post
            // UI work back to it from callbacks running on another thread.
            mHandler = new Handler();

            // Try to use more data here. ANDROID_ID is a single point of attack.
            String deviceId = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Library calls this when it's done.
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            // Construct the LicenseChecker with a policy.
            mChecker = new LicenseChecker(
                    activity, new ServerManagedPolicy(activity,
                    new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
                    BASE64_PUBLIC_KEY // Your public licensing key.
            );
            doCheck();
        }
    }

    /**
     * showing the wrong license dialog
     */
    private void showDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        FragmentManager fm = activity.getSupportFragmentManager();
        new WrongLicenseDialog().show(fm, "wrongDialog");
    }

    public void onDestroy() {
        if (mChecker != null) {
            Log.i(TAG, "LICENSE destroy checker");
            // Releases the LicenseChecker's connection to the licensing service.
            mChecker.onDestroy();
        }
    }

    /**
     * Is the network available ?
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so both checks are
        // needed before reporting a connected link.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * may set the message
     */
    private void displayResult(final String result) {
        // Only hides the progress indicator. The work is posted through mHandler because license
        // callbacks can arrive off the UI thread.
        mHandler.post(new Runnable() {
            public void run() {
                activity.setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * checking the license
     */
    protected void doCheck() {
        // Online path: the check is marked pending and the progress indicator is shown. The answer
        // comes back through mLicenseCheckerCallback.
        if (isNetworkAvailable()) {
            checkingLicense = true;
            activity.setProgressBarIndeterminateVisibility(true);
            mChecker.checkAccess(mLicenseCheckerCallback);
        } else {
            // Offline path: no request is made and the last cached answer decides. If nothing is
            // stored, the default false shows the dialog.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            boolean wasLic = prefs.getBoolean(WAS_LICENSED, false);
            checkingLicense = false;
            if (!wasLic) {
                checkingLicense = false;
                showDialog();
            }
        }
    }

    /**
     * callback to run by the license checker
     */
    protected class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            // Results that arrive while the activity is finishing are dropped.
            if (!activity.isFinishing()) {
                // Should allow user access.
                displayResult(activity.getString(R.string.allow));
                checkingLicense = false;
                // saving the license
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
                edit.putBoolean(WAS_LICENSED, true);
                // commit writes synchronously, so the flag is stored before a later offline check
                // reads it.
                edit.commit();
            }
        }

        @Override
        public void dontAllow(int policyReason) {
            if (!activity.isFinishing()) {
                displayResult(activity.getString(R.string.dont_allow));
                checkingLicense = false;
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
                // Overwrites an earlier success, so later offline or error paths also show the
                // dialog.
                edit.putBoolean(WAS_LICENSED, false);
                edit.commit();
                showDialog();
            }
        }

        @Override
        public void applicationError(int errorCode) {
            // An error leaves the cached flag unchanged. A device that was licensed before keeps
            // access; otherwise the dialog is shown.
            Log.i(TAG, "LICENSE error: " + errorCode);
            if (!activity.isFinishing()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                boolean wasLic = prefs.getBoolean(WAS_LICENSED, false);
                checkingLicense = false;
                if (!wasLic) {
                    checkingLicense = false;
                    showDialog();
                }
            }
        }
    }
}
