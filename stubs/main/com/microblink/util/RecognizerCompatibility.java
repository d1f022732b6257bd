/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink.util;

import android.content.Context;

public class RecognizerCompatibility {

    /**
     * The recognizer reads barcode text, so every device that runs the app supports it.
     */
    public static RecognizerCompatibilityStatus getRecognizerCompatibilityStatus(Context context) {
        return RecognizerCompatibilityStatus.RECOGNIZER_SUPPORTED;
    }
}
