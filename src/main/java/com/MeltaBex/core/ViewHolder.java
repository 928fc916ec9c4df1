/*
 * Extends the OpenCV Java camera view so that pinch gestures drive the zoom of the attached
 * ZoomActivity. It also exposes torch, autofocus, front-camera and still-capture operations on the
 * underlying camera. The torch choice lives in a field, so it can be set before the camera opens
 * and reapplied on every camera initialization. The safeToTakePicture flag is cleared by
 * ZoomActivity.capture and set again in onPictureTaken, so that only one capture is pending at a
 * time.
 */
package com.MeltaBex.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.opencv.android.JavaCameraView;

public class ViewHolder extends JavaCameraView {

    /**
     * Turns raw touch events into scale gestures and reports them to ScaleListener.
     */
    private ScaleGestureDetector mScaleDetector;
    private ZoomActivity zoomActivity;
    private boolean flash;
    private boolean safeToTakePicture = true;

    @SuppressLint("NewApi")
    public ViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);
        // Returning true consumes the down event, so the view keeps receiving the rest of the
        // gesture's move and up events.
        return true;
    }

    /**
     * onScale reads this field, so this must be called before the first pinch;
     * ZoomActivity.onCreate does so.
     */
    public void setZoomActivity(ZoomActivity zoomActivity){
        this.zoomActivity = zoomActivity;
    }

    @Override
    protected boolean initializeCamera(int width, int height) {
        boolean initialized = super.initializeCamera(width, height);
        // a torch state set before the camera opened takes effect now
        setFlash(flash);
        return initialized;
    }

    public boolean isFlash() {
        return flash;
    }

    /**
     * Drives the open camera's torch; a camera without flash modes is left alone.
     */
    public void setFlash(boolean flash) {
        this.flash = flash;
        if (mCamera == null) return;
        Camera.Parameters params = mCamera.getParameters();
        if (params.getSupportedFlashModes() != null) {
            params.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
        }
    }

    public void changeFlash() {
        setFlash(!flash);
    }

    public void focus() {
        if (mCamera != null) {
            mCamera.autoFocus(null);
        }
    }

    public boolean getFront() {
        // True only when the view's camera index equals the front-camera constant.
        return mCameraIndex == CAMERA_ID_FRONT;
    }

    public boolean isSafeToTakePicture() {
        return safeToTakePicture;
    }

    public void setSafeToTakePicture(boolean safeToTakePicture) {
        this.safeToTakePicture = safeToTakePicture;
    }

    public void launchCapture(Camera.PictureCallback callback) {
        // Requires an open camera. The result is delivered to the callback, which for ZoomActivity
        // is its onPictureTaken.
        mCamera.takePicture(null, null, callback);
    }

    @SuppressLint("NewApi")
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        @SuppressLint("NewApi")
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales the zoom that is currently displayed, for example currentZoom 2 with a
            // gesture factor of 1.5 gives 3.
            float scaleFactor = zoomActivity.getZoom() * detector.getScaleFactor();

            // Don't let the object get too small.
            zoomActivity.zoomFactor(Math.max(0.1f, scaleFactor));
            return true;
        }
    }
}
