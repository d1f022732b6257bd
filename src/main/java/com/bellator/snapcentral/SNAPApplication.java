/*
 * Turns on Crashlytics crash collection when the app starts, then runs
 * Utils.checkMinCameraPreviewSize on a computation thread. Its result is logged on the main thread
 * under the label "DL scan". The result is only logged; nothing in this class keeps it.
 */
package com.bellator.snapcentral;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellator.snapcentral.utils.Utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SNAPApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        checkIfCameraIsCapableForDlScan();
    }

    private void checkIfCameraIsCapableForDlScan() {
        Utils.checkMinCameraPreviewSize(getApplicationContext()).
                subscribeOn(Schedulers.computation()).
                    observeOn(AndroidSchedulers.mainThread()).
                        subscribe((canCameraScansDL) -> Utils.logD("Can Camera supports DL scan " + canCameraScansDL));
    }
}
