/*
 * Runs a full-screen ID barcode scan on a camera view built in code, with an inflated overlay
 * layout that holds the cancel button. onCreate sets the license key and the intent transfer mode,
 * then builds the view around a RecognizerBundle with one IdBarcodeRecognizer, and only after that
 * wires the cancel button, because the button lives in the overlay. The activity's lifecycle
 * callbacks forward to the matching view calls: start, resume, pause, stop and destroy. A
 * successful scan saves the bundle into the result intent with RESULT_OK. Cancel, or the OK button
 * of the scan-error dialog, returns RESULT_CANCELED with an empty intent.
 */
package com.bellator.snapcentral;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.microblink.MicroblinkSDK;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkid.idbarcode.IdBarcodeRecognizer;
import com.microblink.intent.IntentDataTransferMode;
import com.microblink.licence.exception.InvalidLicenceKeyException;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.util.CameraPermissionManager;
import com.microblink.view.BaseCameraView;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerRunnerView;
import com.microblink.view.recognition.ScanResultListener;
import com.bellator.snapcentral.utils.PreferenceUtils;

import java.util.Locale;

/**
 * Scans ID barcodes with a custom camera layout and returns the recognizer
 * results in the result intent.
 */
public class USDLScanActivity extends AbsFullScreenActivityM2 implements ScanResultListener, CameraEventsListener {

    /**
     * Shared by init, which hands it to the view, and onScanningDone, which reads the same
     * recognizer instances and serializes their results into the result intent.
     */
    private RecognizerBundle recognizerBundle;
    public static final String SCAN_RESULT = "scan_result";
    RecognizerRunnerView mRecognizerView;
    private CameraPermissionManager mCameraPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display from dimming while the user is still aiming the camera.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
        setListener();
    }

    private void init() {
        try {
            // If the key is rejected, only a toast appears and setup continues, so the view is
            // still built and the cancel button still works.
            MicroblinkSDK.setLicenseKey(PreferenceUtils.getPDF417DemoKey(this.getApplicationContext()), this);
            MicroblinkSDK.setIntentDataTransferMode(IntentDataTransferMode.PERSISTED_OPTIMISED);
        } catch (InvalidLicenceKeyException e) {
            Toast.makeText(USDLScanActivity.this, "Some error occurred", Toast.LENGTH_SHORT).show();
        }
        mRecognizerView = new RecognizerRunnerView(USDLScanActivity.this);
        recognizerBundle = new RecognizerBundle(createRecognizers());
        mRecognizerView.setRecognizerBundle(recognizerBundle);
        mRecognizerView.setScanResultListener(USDLScanActivity.this);
        mRecognizerView.setCameraEventsListener(USDLScanActivity.this);
        mRecognizerView.setOptimizeCameraForNearScan(false);
        mRecognizerView.setAnimateRotation(false);
        // ASPECT_FILL fills the whole view with the preview and crops the edges instead of
        // letterboxing.
        mRecognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);
        // Runs once every setting and listener is in place; onStart and the later lifecycle
        // callbacks then drive the view through its remaining states.
        mRecognizerView.create();
        setContentView(mRecognizerView);
        LayoutInflater layoutInflater = getLayoutInflater();
        // The LinearLayout only supplies layout params for inflation; attachToRoot is false, so
        // the inflated view is placed over the camera by addChildView instead.
        LinearLayout linearLayout=new LinearLayout(this);
        View view  = layoutInflater.inflate(R.layout.activity_usdlscan,linearLayout,false);
        mRecognizerView.addChildView(view,false);
    }

    private void setListener() {
        // bv_cancel comes from the overlay inflated in init, so this lookup depends on init having
        // run first.
        findViewById(R.id.bv_cancel).setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });
    }

    @Override
    protected void onRefreshLocale(Locale locale) {
    }

    /**
     * The bundle holds this single recognizer, so the instanceof check in onScanningDone matches
     * on the first element.
     */
    private Recognizer[] createRecognizers() {
        IdBarcodeRecognizer idBarcodeRecognizer =
            new IdBarcodeRecognizer();

        return new Recognizer[] {idBarcodeRecognizer};
    }

    @Override
    public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
      // Only SUCCESSFUL produces a result; UNSUCCESSFUL and every other type return without
      // action, and scanning goes on.
      if (recognitionSuccessType == RecognitionSuccessType.UNSUCCESSFUL)
          return;
      if (recognitionSuccessType == RecognitionSuccessType.SUCCESSFUL)
              {

             // Pausing stops recognition of new frames while the results are copied out.
             mRecognizerView.pauseScanning();
      final Recognizer[] recognizers = recognizerBundle.getRecognizers();
      for (Recognizer recognizer : recognizers) {
          if (recognizer instanceof IdBarcodeRecognizer) {
              // The same Intent object is filled by saveToIntent after setResult, and the result
              // is delivered at finish, so the caller still receives the saved bundle.
              Intent intent = new Intent();
              setResult(Activity.RESULT_OK, intent);
              recognizerBundle.saveToIntent(intent);
              finish();
              return;
          }
              mRecognizerView.resumeScanning(true);
      }
}

    }

    @Override
    public void onCameraPreviewStarted() {
    }

    @Override
    public void onCameraPreviewStopped() {
    }

    @Override
    public void onError(Throwable throwable) {
        // Camera or recognition errors end the scan through a dialog instead of leaving a dead
        // preview.
        errorDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mRecognizerView != null) {
            mRecognizerView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRecognizerView != null) {
            mRecognizerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pause is called only when the view has reached RESUMED.
        if (mRecognizerView.getCameraViewState() == BaseCameraView.CameraViewState.RESUMED) {
            mRecognizerView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mRecognizerView != null) {
            mRecognizerView.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRecognizerView != null) {
            mRecognizerView.destroy();
        }
    }

    @Override
    public void onUnrecoverableError(Throwable throwable) {
    }

    @Override
    public void onAutofocusFailed() {
        // ignores
    }

    @Override
    public void onAutofocusStarted(Rect[] areas) {
        // ignores
    }

    @Override
    public void onAutofocusStopped(Rect[] areas) {
        // ignores
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mRecognizerView.changeConfiguration(newConfig);
    }

    @Override
    public void onCameraPermissionDenied() {
    }

    private void errorDialog() {
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // OK is the only way out: it returns RESULT_CANCELED and closes the screen.
        new AlertDialog.Builder(this).setMessage(R.string.scan_error_msg)
                .setTitle(R.string.error).setCancelable(false).setNeutralButton(R.string.ok,
                (dialog, which) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                })
                .create().show();
    }

}
