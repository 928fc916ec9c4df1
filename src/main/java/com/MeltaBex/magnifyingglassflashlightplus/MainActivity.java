/*
 * Adds a license check and a one-time prompt about a related app to the magnifier screen. After
 * the inherited setup, onCreate builds a Checker from the salt and public key and starts the
 * check, then calls OtherAppChecker if app still allows popups. onDestroy releases the checker.
 */
package com.MeltaBex.magnifyingglassflashlightplus;

import android.os.Bundle;

import com.MeltaBex.core.OtherAppChecker;
import com.MeltaBex.magnifying.core.MagnifyingActivity;
import com.google.android.vending.licensing.Checker;

public class MainActivity extends MagnifyingActivity {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // for the licence checker
    private Checker checker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checker = new Checker(this, SALT, BASE64_PUBLIC_KEY);
        checker.checkLicense();

        if (app.isShowPopups()) {
            OtherAppChecker.otherExist(this, "com.MeltaBex.magnifyingglassflashlight",
                    "Magnifying Glass Flashlight Plus",
                    "Magnifying Glass Flashlight", "full");
            // The flag is cleared right after the call, so the prompt does not run again while app
            // keeps it false.
            app.setShowPopups(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checker != null) {
            checker.onDestroy();
        }
    }
}
