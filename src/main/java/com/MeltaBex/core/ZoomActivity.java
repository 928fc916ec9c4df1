/*
 * Runs a full-screen OpenCV camera preview with digital zoom: every frame is centre-cropped by the
 * current zoom factor and scaled back to full size. A captured JPEG gets the same crop plus an
 * orientation correction, and is then saved, thumbnailed and scanned into the gallery. Pinches
 * from ViewHolder flow through getZoom and zoomFactor, which clamp the zoom and store it in mZoom
 * and currentZoom; onCameraFrame and onPictureTaken both read these. OpenCV is loaded in onResume,
 * and its loader callback enables the camera view, which onPause and onDestroy disable. Subclasses
 * supply the layout, view id, file prefix, folder and the zoom and thumbnail UI updates.
 */
package com.MeltaBex.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as its own picture callback, so capture can pass this to launchCapture and receive the JPEG
 * in onPictureTaken.
 */
public abstract class ZoomActivity extends AppCompatActivity implements CvCameraViewListener2,
        PictureCallback {

    public CommonApp app;
    private Tracker mTracker;
    private static final String TAG = ZoomActivity.class.getName();


    /**
     * mZoom is the target zoom stored by zoomFactor. currentZoom is the zoom applied to frames and
     * captures, and equals mZoom unless a transition is running.
     */
    protected float mZoom = 1.0f;
    protected float currentZoom = 1.0f;
    protected static float DEFAULTZOOM = 1.0f;
    protected int minZoom = 1;
    /**
     * zoomFactor clamps requests above maxZoom and ignores requests below minZoom, so a stored
     * zoom stays within 1 to 30.
     */
    protected int maxZoom = 30;
    /**
     * Set by reachMaxZoom when a request exceeded maxZoom, and cleared by the next request at or
     * below it.
     */
    protected boolean lastMaxZoom = false;

    protected MediaPlayer sCapture;
    protected boolean focus = false;
    protected MediaPlayer sFocus;
    protected MediaPlayer sZoom;

    // smooth transition
    private static long transition_lasting = 700;
    /**
     * Millisecond start time and starting zoom of a smooth transition. While transition_started
     * stays 0, the 700 ms window has long passed, so currentZoom snaps to mZoom.
     */
    protected long transition_started;
    protected float transition_started_zoom = 1.0f;


    protected ViewHolder mOpenCvCameraView;

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // The camera view starts only once OpenCV is available, because frame
                    // processing needs the native library.
                    mOpenCvCameraView.enableView();
                    FlurryAgent.logEvent("opencv_success");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("opencv")
                            .setAction("initialization")
                            .setLabel("SUCCESS")
                            .build());
                }
                break;
                default: {
                    // Non-success statuses go to the base class handling first and are then logged
                    // as failures.
                    super.onManagerConnected(status);
                    FlurryAgent.logEvent("opencv_fail");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("opencv")
                            .setAction("initialization")
                            .setLabel("FAIL")
                            .build());
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getLayout());

        // The cast requires the view with this id in the subclass layout to be a ViewHolder.
        mOpenCvCameraView = (ViewHolder) findViewById(getOpenCvView());
        mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
        mOpenCvCameraView.setCvCameraViewListener(this);
        // the manifest grants the camera at install
        mOpenCvCameraView.setCameraPermissionGranted();
        mOpenCvCameraView.setZoomActivity(this);

        sCapture = MediaPlayer.create(getApplicationContext(), R.raw.camera_shutter_click_01);
        sZoom = MediaPlayer.create(getApplicationContext(), R.raw.camera_focusing_01);
        sFocus = MediaPlayer.create(getApplicationContext(), R.raw.camera_focusing_01);
        app = (CommonApp) getApplication();
        mTracker = app.getDefaultTracker();

        // The rating prompt is offered only when the application allows popups.
        if (app.isShowPopups()) {
            AppRater.appLaunched(this, mTracker);
        }

        // Reads the same keys that onSaveInstanceState writes, so a recreated activity keeps its
        // zoom.
        if (savedInstanceState != null) {
            mZoom = savedInstanceState.getFloat("mZoom");
            currentZoom = savedInstanceState.getFloat("currentZoom");
        }

        // Initialize Crashlytics with the Activity enclosing it
        Fabric.with(this, new Crashlytics());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("mZoom", mZoom);
        outState.putFloat("currentZoom", currentZoom);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while paused; onResume enables it again through the loader callback.
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initDebug tries the library bundled in the app. If that fails, the OpenCV Manager loads
        // it asynchronously, and mLoaderCallback runs in both cases.
        if (!OpenCVLoader.initDebug()) {
            Log.i(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.i(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        focus = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        if (sCapture != null)
            sCapture.release();
        if (sZoom != null)
            sZoom.release();
        if (sFocus != null)
            sFocus.release();
    }

    public void onCameraViewStarted(int width, int height) {
    }

    public void onCameraViewStopped() {
    }

    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        // smooth zoom in
        long transition_now = System.currentTimeMillis();
        // Linear interpolation over 700 ms. For example, starting zoom 1 and mZoom 3 at 350 ms
        // gives a ratio of 0.5 and a currentZoom of 2.
        if (transition_now >= transition_started + transition_lasting) {
            currentZoom = mZoom;
        } else {
            float ratio = (float) (transition_now - transition_started) / transition_lasting;
            currentZoom = transition_started_zoom + ((mZoom - transition_started_zoom) * ratio);
        }

        // real zoom in
        Mat ret = inputFrame.rgba();
        // Centre crop for digital zoom. For example, w=640 at zoom 2 gives cropWidth=320 and
        // xside=160, so columns 160 to 479 are kept.
        int w = ret.width();
        int h = ret.height();
        int cropWidth = (int) (w / currentZoom);
        int xside = (w - cropWidth) / 2;
        int cropHeight = (int) (h / currentZoom);
        int yside = (h - cropHeight) / 2;
        Rect r = new Rect(xside, yside, cropWidth, cropHeight);


        Mat dest;
        // submat throws when the rectangle lies outside the frame, for instance at a zoom below 1,
        // where the crop is wider than the frame and xside is negative. The uncropped frame is
        // then shown.
        try {
            dest = ret.submat(r);
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        // The output keeps the input size, so the crop is enlarged to fill the preview.
        Mat mat = new Mat(new Size(w, h), ret.type());
        Imgproc.resize(dest, mat, mat.size(), 0, 0, Imgproc.INTER_LINEAR);

        // save memory
        ret.release();
        dest.release();

        return mat;
    }

    /**
     * Half-open interval excluding the lower bound, for example isLowerBetween(2.0f, 1, 2) is
     * true.
     */
    public static boolean isLowerBetween(float x, int lower, int upper) {
        return lower < x && x <= upper;
    }

    protected void reachMaxZoom() {
        lastMaxZoom = true;
    }

    /**
     * Half-open interval excluding the upper bound, for example isBetween(2.0f, 1, 2) is false.
     */
    public static boolean isBetween(float x, int lower, int upper) {
        return lower <= x && x < upper;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        String root = Environment.getExternalStorageDirectory().toString();
        // The folder under external storage is created on first use; mkdirs also creates missing
        // parents.
        File fileDir = new File(root + File.separator + getNameDir() + File.separator);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }


        // Names have one-second resolution, so two captures within the same second write to the
        // same file and the later one replaces the earlier.
        String currentDateandTime = DateFormat.format("yyyy-MM-dd_HH-mm-ss", new Date()).toString();
        final String fileName = getPreName()+currentDateandTime + ".jpg";
        final String filePath = fileDir + File.separator + fileName;

        try {
            File f = new File(filePath);
            f.createNewFile();
            // The raw JPEG is written first so OpenCV can decode it from the path; the processed
            // image later overwrites it.
            try (FileOutputStream outStream = new FileOutputStream(f)) {
                outStream.write(data);
            }

            Mat ret = Imgcodecs.imread(filePath);
            // smooth zoom in
            long transition_now = System.currentTimeMillis();
            // Recomputes the zoom so the saved photo matches what the preview showed at capture
            // time.
            if (transition_now >= transition_started + transition_lasting) {
                currentZoom = mZoom;
            } else {
                float ratio = (float) (transition_now - transition_started) / transition_lasting;
                currentZoom = transition_started_zoom + ((mZoom - transition_started_zoom) * ratio);
            }

            int w = ret.width();
            int h = ret.height();
            // Same centre crop as the preview, for example h=480 at zoom 3 gives cropHeight=160
            // and yside=160, so rows 160 to 319 are kept.
            int cropWidth = (int) (w / currentZoom);
            int xside = (w - cropWidth) / 2;
            int cropHeight = (int) (h / currentZoom);
            int yside = (h - cropHeight) / 2;
            Rect r = new Rect(xside, yside, cropWidth, cropHeight);

            Mat dest = ret.submat(r);
            final Mat photo = new Mat(new Size(w, h), ret.type());
            Imgproc.resize(dest, photo, photo.size(), 0, 0, Imgproc.INTER_LINEAR);

            // save memory
            ret.release();
            dest.release();

            // Each transpose followed by flip(+1) rotates 90° clockwise. Three rotations make 270°
            // and two make 180°.
            // Portrait rotation depends on whether getFront() reports true.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(mOpenCvCameraView.getFront()) {
                    Core.flip(photo.t(), photo, +1);
                    Core.flip(photo.t(), photo, +1);
                    Core.flip(photo.t(), photo, +1);
                } else {
                    Core.flip(photo.t(), photo, +1);
                }
            }
            // Checked separately from the portrait case; getScreenOrientation reports reverse
            // landscape for rotation 270 on a portrait-natural device, or rotation 180 on a
            // landscape-natural one.
            if(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                Core.flip(photo.t(), photo, +1);
                Core.flip(photo.t(), photo, +1);
            }
            Imgcodecs.imwrite(filePath, photo);

            // Writes the cached thumbnail from the final, rotated image and then triggers the
            // subclass update.
            saveThumbnail(photo);
            photo.release();

            //Update Gallery

            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);

        } catch (final Exception e) {

            // Any failure in writing, decoding or processing leaves a toast and a Crashlytics
            // report instead of crashing the activity.
            Toast.makeText(this, "Image not saved...", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // The camera stops its preview after takePicture, so it is restarted here. The flag is set
        // again even after a failure, so capture keeps working.
        camera.startPreview();
        mOpenCvCameraView.setSafeToTakePicture(true);
    }

    private int getScreenOrientation()
    {
        // Rotation alone cannot tell portrait from landscape, so the display's size is combined
        // with it to infer the device's natural orientation.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    public abstract String getPreName();

    public abstract int getLayout();

    public abstract int getOpenCvView();

    public abstract String getNameDir();

    public void saveThumbnail(final Mat img) {

        if(img == null) return;
        if (!getCacheDir().exists()) {
            getCacheDir().mkdir();
        }
        // The fixed 200×200 size ignores aspect ratio, so a 1920×1080 photo is squeezed into a
        // square.
        Mat thumb = new Mat(new Size(200, 200), img.type());
        Imgproc.resize(img, thumb, thumb.size(), 0, 0, Imgproc.INTER_LINEAR);

        // Each save overwrites the single cached thumb.jpg, the same path checkThumbnail tests.
        Imgcodecs.imwrite(getCacheDir() + File.separator + "thumb.jpg", thumb);
        thumb.release();

        updateThumbnail();
    }

    public abstract void updateThumbnail();

    public abstract void updateZoom();

    public boolean checkThumbnail() {
        File t = new File(getCacheDir() + File.separator + "thumb.jpg");
        return t.exists();
    }

    public void more(View view) {

        FlurryAgent.logEvent("more_button");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("more_button")
                .build());

        // Opens the store app's publisher search first; if no activity handles that scheme, it
        // falls back to the store's web page in a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev"));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            String url = "http://play.google.com/store/search?q=pub:ExampleDev";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    public void capture(View view) {
        // Ignores taps while a previous capture is still waiting for onPictureTaken.
        if(mOpenCvCameraView.isSafeToTakePicture()) {
            FlurryAgent.logEvent("capture_button");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("capture_button")
                    .build());

            if (sCapture != null) {
                sCapture.start();
            }


            // The flag is cleared before launching, so a second tap during the capture is ignored.
            mOpenCvCameraView.setSafeToTakePicture(false);
            mOpenCvCameraView.launchCapture(this);
        }
    }

    public float getZoom() {
        // Returns the applied zoom rather than the target, so a pinch scales from what is
        // currently displayed.
        return currentZoom;
    }

    public void zoomFactor(float scaleFactor) {

        // For example, a request of 35 sets lastMaxZoom and is clamped to 30. A request of 0.5
        // clears lastMaxZoom and is then rejected below.
        if (scaleFactor > maxZoom) {
            reachMaxZoom();
            scaleFactor = maxZoom;
        } else {
            lastMaxZoom = false;
        }


        // After the clamp above, only the lower bound can reject a value here, and a rejected
        // value leaves the zoom unchanged.
        if (scaleFactor > maxZoom || scaleFactor < minZoom)
            return;

        mZoom = scaleFactor;
        // Both values are set together, so a pinch applies at once without an interpolated
        // transition; updateZoom lets the subclass refresh its display.
        currentZoom = scaleFactor;
        updateZoom();

    }
}
