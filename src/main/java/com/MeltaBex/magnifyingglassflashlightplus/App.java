/*
 * Application subclass that starts OneSignal after the common setup and overrides CommonApp's
 * hooks for the Flurry API key and the analytics tracker config resource.
 */
package com.MeltaBex.magnifyingglassflashlightplus;

import com.MeltaBex.core.CommonApp;
import com.onesignal.OneSignal;

public class App extends CommonApp {

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this).init();
    }

    @Override
    public String getFlurryApiKey() {
        return "YOUR_FLURRY_API_KEY";
    }

    @Override
    public int getGaConfigResId (){
        return R.xml.app_tracker;
    }
}
