// Stand-in for the Fabric crash-reporting service, which is not served here: it starts no kit
// and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static final String TAG = Fabric.class.getName();

    public static void with(Context context, Crashlytics... kits) {
        Log.i(TAG, "crash reporting is not available, " + kits.length + " kit(s) not started");
    }
}
