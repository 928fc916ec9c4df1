// Stand-in for the licence library's LicenseChecker. There is no licence server here, so every
// check is refused: checkAccess answers dontAllow at once, on the calling (main) thread.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    private static final int NOT_LICENSED = 0;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
