// Stand-in for the Crashlytics crash-reporting kit, which is not served here: exceptions go to
// the log instead of the service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = Crashlytics.class.getName();

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
