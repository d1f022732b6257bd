/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink.view.recognition;

import android.content.Context;

import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.view.BaseCameraView;

/**
 * With no camera nothing is recognized: its recognizers, listener and scan settings have nothing to
 * act on.
 */
public class RecognizerRunnerView extends BaseCameraView {

    public RecognizerRunnerView(Context context) {
        super(context);
    }

    public void setRecognizerBundle(RecognizerBundle recognizerBundle) {
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
    }

    public void setOptimizeCameraForNearScan(boolean optimizeCameraForNearScan) {
    }

    public void pauseScanning() {
    }

    public void resumeScanning(boolean resetState) {
    }
}
