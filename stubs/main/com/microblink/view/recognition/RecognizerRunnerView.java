/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink.view.recognition;

import android.content.Context;

import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.view.BaseCameraView;

public class RecognizerRunnerView extends BaseCameraView {
    private RecognizerBundle recognizerBundle;
    private ScanResultListener scanResultListener;
    private boolean optimizeCameraForNearScan;
    private boolean scanningPaused;

    public RecognizerRunnerView(Context context) {
        super(context);
    }

    public void setRecognizerBundle(RecognizerBundle recognizerBundle) {
        this.recognizerBundle = recognizerBundle;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    public void setOptimizeCameraForNearScan(boolean optimizeCameraForNearScan) {
        this.optimizeCameraForNearScan = optimizeCameraForNearScan;
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    public void resumeScanning(boolean resetState) {
        scanningPaused = false;
    }
}
