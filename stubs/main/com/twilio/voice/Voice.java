/*
 * Stand-in for the Twilio Voice SDK, whose served build needs Android-only native libraries and
 * Twilio's cloud. A connect makes a local Call that reports onConnected on the main thread; no
 * audio is carried.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Voice {

    public static Call connect(Context context, ConnectOptions connectOptions, Call.Listener listener) {
        final Call call = new Call(connectOptions, listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConnected(call));
        return call;
    }
}
