// Stand-in for the OneSignal push service, whose client is not served here with the libraries it
// needs: it registers for nothing.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    private static final String TAG = OneSignal.class.getName();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        public void init() {
            Log.i(TAG, "push service is not available");
        }
    }
}
