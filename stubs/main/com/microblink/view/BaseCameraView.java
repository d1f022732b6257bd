/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A plain view that keeps its lifecycle state; with no camera it shows no preview, and its camera
 * settings have nothing to act on.
 */
public abstract class BaseCameraView extends FrameLayout {

    public enum CameraViewState {
        DESTROYED,
        CREATED,
        STARTED,
        RESUMED
    }

    private CameraViewState cameraViewState = CameraViewState.DESTROYED;

    public BaseCameraView(Context context) {
        super(context);
    }

    public void setCameraEventsListener(CameraEventsListener cameraEventsListener) {
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
    }

    public void setAnimateRotation(boolean animateRotation) {
    }

    public CameraViewState getCameraViewState() {
        return cameraViewState;
    }

    public void create() {
        cameraViewState = CameraViewState.CREATED;
    }

    public void start() {
        cameraViewState = CameraViewState.STARTED;
    }

    public void resume() {
        cameraViewState = CameraViewState.RESUMED;
    }

    public void pause() {
        cameraViewState = CameraViewState.STARTED;
    }

    public void stop() {
        cameraViewState = CameraViewState.CREATED;
    }

    public void destroy() {
        cameraViewState = CameraViewState.DESTROYED;
    }

    public void changeConfiguration(Configuration newConfig) {
        requestLayout();
    }

    public void addChildView(View view, boolean rotatable) {
        addView(view);
    }
}
