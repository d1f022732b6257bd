/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink.entities.recognizers;

import android.content.Intent;

public class RecognizerBundle {
    private static final String EXTRA_RECOGNIZER_TEXTS = "com.microblink.recognizer_texts";
    private final Recognizer<?>[] recognizers;

    public RecognizerBundle(Recognizer<?>... recognizers) {
        this.recognizers = recognizers;
    }

    public Recognizer<?>[] getRecognizers() {
        return recognizers;
    }

    public void saveToIntent(Intent intent) {
        String[] texts = new String[recognizers.length];
        for (int i = 0; i < recognizers.length; i++)
            texts[i] = recognizers[i].rawText;
        intent.putExtra(EXTRA_RECOGNIZER_TEXTS, texts);
    }

    public void loadFromIntent(Intent intent) {
        String[] texts = intent.getStringArrayExtra(EXTRA_RECOGNIZER_TEXTS);
        for (int i = 0; texts != null && i < texts.length && i < recognizers.length; i++)
            recognizers[i].rawText = texts[i];
    }
}
