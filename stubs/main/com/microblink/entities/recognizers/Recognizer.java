/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink.entities.recognizers;

public abstract class Recognizer<T extends Recognizer.Result> {
    /**
     * The raw text this recognizer read; RecognizerBundle carries it through an Intent.
     */
    protected String rawText = "";

    public abstract T getResult();

    public abstract static class Result {
        public enum State {
            Empty,
            Uncertain,
            Valid
        }

        public abstract State getResultState();
    }
}
