package com.MeltaBex.magnifying.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaBex.core.ViewHolder;
import com.MeltaBex.magnifyingglassflashlightplus.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagnifyingActivityTest {

    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewHolder view;

    @Before
    public void start() {
        // the device's sounds and flash
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        startCamera();
    }

    private void startCamera() {
        activity = controller.get();
        view = activity.findViewById(R.id.openCvView);
        // the device creates the surface
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
    }

    private Camera camera() {
        return ReflectionHelpers.getField(view, "mCamera");
    }

    private boolean soundPlayed() {
        for (ShadowMediaPlayer sound : sounds) {
            if (sound.getState() == ShadowMediaPlayer.State.STARTED) return true;
        }
        return false;
    }

    private String zoomLabel() {
        return ((TextView) activity.findViewById(R.id.tZoomLevel)).getText().toString();
    }

    // w x h, black with a white centre of half its size
    private static Mat picture(int w, int h) {
        Mat mat = Mat.zeros(h, w, CvType.CV_8UC4);
        mat.submat(h / 4, h * 3 / 4, w / 4, w * 3 / 4).setTo(new Scalar(255, 255, 255, 255));
        return mat;
    }

    private Mat showFrame(final Mat rgba) {
        return activity.onCameraFrame(new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return null;
            }
        });
    }

    @Test
    public void previewShowsTheCentreScaledUpByTheZoom() {
        assertTrue(shadowOf(camera()).isPreviewing());

        Mat shown = showFrame(picture(40, 40));

        assertEquals(new Size(40, 40), shown.size());
        assertEquals(255, Core.mean(shown).val[0], 0);
    }

    @Test
    public void zoomButtonsSetTheTargetFocusAndReachIt() throws InterruptedException {
        activity.z_three(null);
        assertEquals(" x 3.0", zoomLabel());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertTrue(soundPlayed());

        activity.z_eight(null);
        assertEquals(" x 8.0", zoomLabel());
        showFrame(picture(40, 40));
        assertTrue(activity.getZoom() < 8);
        Thread.sleep(700);
        showFrame(picture(40, 40));
        assertEquals(8, activity.getZoom(), 0);
    }

    private static MotionEvent touch(int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 300 + (i == 0 ? -span : span) / 2;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsWithinItsBounds() {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 400));
        assertEquals(4, activity.getZoom(), 0.01);
        assertEquals(" x 4.0", zoomLabel());

        // stops at the maximum, ignores what is below the minimum
        activity.zoomFactor(45);
        assertEquals(" x 30.0", zoomLabel());
        activity.zoomFactor(1.5f);
        assertEquals(30, activity.getZoom(), 0);
    }

    @Test
    public void torchIsOnAtStartAndToggles() {
        ImageView torch = activity.findViewById(R.id.bFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.torch_on, shadowOf(torch.getDrawable()).getCreatedFromResId());

        activity.torch(torch);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.torch, shadowOf(torch.getDrawable()).getCreatedFromResId());

        // a device without flash
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.bFlash).getVisibility());
    }

    @Test
    public void focusAsksTheCameraAndPlaysItsSound() {
        activity.focus(null);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertTrue(soundPlayed());
    }

    @Test
    public void captureSavesTheZoomedRotatedPhoto() {
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", picture(64, 48), jpeg);

        activity.onPictureTaken(jpeg.toArray(), camera());

        File[] saved = new File(Environment.getExternalStorageDirectory(), "Magnify").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("magnify_"));
        Mat photo = Imgcodecs.imread(saved[0].getPath());
        assertEquals(new Size(48, 64), photo.size());
        assertEquals(255, Core.mean(photo).val[0], 10);
        assertTrue(new File(activity.getCacheDir(), "thumb.jpg").exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        // half-way through a zoom from 2 to 4
        activity.z_four(null);
        ReflectionHelpers.setField(activity, "transition_started", System.currentTimeMillis() - 350);
        activity.onPictureTaken(jpeg.toArray(), camera());
        assertTrue(activity.getZoom() >= 3 && activity.getZoom() < 4);
    }

    @Test
    public void captureTakesOnePictureAtATime() {
        view.setSafeToTakePicture(false);
        activity.capture(null);
        assertEquals(0, ShadowToast.shownToastCount());

        // the fake camera's picture is empty, so it can't be saved
        view.setSafeToTakePicture(true);
        activity.capture(null);
        assertTrue(soundPlayed());
        assertEquals("Image not saved...", ShadowToast.getTextOfLatestToast());
        assertTrue(view.isSafeToTakePicture());
    }

    @Test
    public void moreOpensTheStoreOrTheWeb() {
        activity.more(null);
        assertEquals(Uri.parse("market://search?q=pub:ExampleDev"),
                shadowOf(activity).getNextStartedActivity().getData());

        // no store app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/search?q=pub:ExampleDev");
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        activity.more(null);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rotationKeepsZoomAndTorch() {
        activity.z_four(null);
        activity.torch(null);

        controller.recreate();
        startCamera();

        assertEquals(" x 4.0", zoomLabel());
        assertFalse(view.isFlash());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }
}
