/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink;

import android.content.Context;

import com.microblink.intent.IntentDataTransferMode;
import com.microblink.licence.exception.InvalidLicenceKeyException;

public class MicroblinkSDK {
    public static void setLicenseKey(String licenseKey, Context context) throws InvalidLicenceKeyException {
        throw new InvalidLicenceKeyException("Licence key refused");
    }

    /**
     * Results always travel in the Intent itself, so there is no mode to keep.
     */
    public static void setIntentDataTransferMode(IntentDataTransferMode mode) {
    }
}
