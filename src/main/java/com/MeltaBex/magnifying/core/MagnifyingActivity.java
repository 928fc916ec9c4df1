/*
 * Runs a camera magnifier screen on top of ZoomActivity. It sets the zoom defaults before the
 * parent starts, then wires the zoom label, the torch button and a focus sound. Zoom buttons go
 * through zoom(), which records where a zoom transition starts, sets the new target and redraws
 * the label. torch() toggles the camera view's flash and redraws its icon. The flash state
 * survives recreation through the "flash" bundle key, and button presses and screen views are
 * reported to a Tracker taken from app.
 */
package com.MeltaBex.magnifying.core;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaBex.core.ZoomActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MagnifyingActivity extends ZoomActivity {

    // folder name
    private String nameDir = "Magnify";

    // file preName
    private String preName = "magnify_";

    // ui
    private TextView zoomLevel;
    private ImageView torch, focus;

    // sound
    protected MediaPlayer sShutter;

    /**
     * Assigned at the end of onCreate, so every method that sends a hit depends on onCreate having
     * run.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // zoom definitions
        DEFAULTZOOM = 2f;
        // These are set before super.onCreate, so anything the parent's onCreate reads already
        // sees a start and minimum zoom of 2.
        mZoom = DEFAULTZOOM;
        currentZoom = DEFAULTZOOM;
        minZoom = 2;
        transition_started_zoom = DEFAULTZOOM;

        // parent
        super.onCreate(savedInstanceState);

        // ui
        torch = (ImageView) findViewById(R.id.bFlash);
        zoomLevel = (TextView) findViewById(R.id.tZoomLevel);
        zoomLevel.setTextColor(Color.WHITE);

        // if no flash hide the button
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            // GONE rather than INVISIBLE, so on a device without a camera flash the button also
            // takes no layout space.
            torch.setVisibility(View.VISIBLE);
        } else {
            torch.setVisibility(View.GONE);
        }

        // focus camera
        focus = (ImageView) findViewById(R.id.focus);
        // MediaPlayer.create returns null if the sound can't be loaded, which is why onDestroy
        // checks for null before release.
        sShutter = MediaPlayer.create(getApplicationContext(),
                R.raw.camera_focusing_01);

        // load last params
        if (savedInstanceState != null) {
            // A recreation restores the state written by onSaveInstanceState; a fresh start turns
            // the flash on.
            mOpenCvCameraView.setFlash(savedInstanceState.getBoolean("flash"));
        } else {
            mOpenCvCameraView.setFlash(true);
        }

        // Obtain the shared Tracker instance.
        mTracker = app.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the label and torch icon from mZoom and the camera view's current flash state.
        updateZoom();
        updateTorch();

        mTracker.setScreenName("MagnifyingActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("flash", mOpenCvCameraView.isFlash());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sShutter != null)
            sShutter.release();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_magnifying_glass;
    }

    @Override
    public int getOpenCvView() {
        return R.id.openCvView;
    }

    @Override
    public void updateThumbnail() {
    }

    @Override
    public String getNameDir() {
        return nameDir;
    }

    @Override
    public String getPreName() {
        return preName;
    }

    /**
     * Each z_ handler takes a View so it can act as a layout onClick target, and passes a fixed
     * factor to zoom().
     */
    public void z_two(View v) {
        zoom(2);
    }

    public void z_three(View v) {
        zoom(3);
    }

    public void z_four(View v) {
        zoom(4);
    }

    public void z_eight(View v) {
        zoom(8);
    }

    /**
     * A factor above maxZoom goes to reachMaxZoom only. Otherwise the method clears lastMaxZoom,
     * focuses the camera, plays sFocus if present, and records the current time and currentZoom as
     * the transition start before setting mZoom. For example, pressing z_four at currentZoom 2
     * stores start zoom 2 and target 4.
     */
    public void zoom(int z) {
        if(z > maxZoom){
            reachMaxZoom();
        } else {
            lastMaxZoom = false;
            if (z <= maxZoom) {
                mOpenCvCameraView.focus();
                if (sFocus != null)
                    sFocus.start();
                transition_started = System.currentTimeMillis();
                transition_started_zoom = currentZoom;
                mZoom = z;
                updateZoom();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel("zoom_button")
                        .build());

            }
        }
    }

    @Override
    public void updateZoom() {
        // Rounds to one decimal: for 2.46, Math.round(24.6) gives 25, and 25 / 10f gives 2.5,
        // shown as " x 2.5". A whole factor such as 4 shows as " x 4.0".
        zoomLevel.setText(" x " + (Math.round(mZoom * 10) / 10f));
    }

    public void torch(View v) {
        FlurryAgent.logEvent("torch button");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("torch_button")
                .build());
        // The flash is toggled first, and updateTorch then reads the new state back so the icon
        // matches the camera view.
        mOpenCvCameraView.changeFlash();
        updateTorch();
    }

    public void updateTorch() {
        if (mOpenCvCameraView.isFlash()) {
            torch.setImageResource(R.drawable.torch_on);
        } else {
            torch.setImageResource(R.drawable.torch);
        }
    }

    public void focus(View v) {
        if (mOpenCvCameraView != null) {
            sShutter.start();
            mOpenCvCameraView.focus();
        }
    }
}
