/*
 * Stand-in for the Twilio Voice SDK's call (see Voice): sent digits are logged, and disconnect
 * reports onDisconnected once.
 */
package com.twilio.voice;

import android.util.Log;

/**
 * The first disconnect calls onDisconnected directly, before returning, with a null exception; no
 * other listener method is called here.
 */
public class Call {
    private final ConnectOptions connectOptions;
    private final Listener listener;
    private boolean disconnected;

    Call(ConnectOptions connectOptions, Listener listener) {
        this.connectOptions = connectOptions;
        this.listener = listener;
    }

    public void sendDigits(String digits) {
        Log.i("TwilioVoice", "digits " + digits + " to " + connectOptions.params);
    }

    public void disconnect() {
        if (!disconnected) {
            disconnected = true;
            listener.onDisconnected(this, null);
        }
    }

    public interface Listener {
        void onRinging(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }
}
