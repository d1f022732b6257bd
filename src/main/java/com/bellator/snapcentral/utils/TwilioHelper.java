/*
 * initClient has to run before connect. It records the Context and Call.Listener, and a background
 * thread fills accessToken. connect uses all three, and reads accessToken as whatever that thread
 * has stored by then. connect, sendDigits and disconnect all share activeCall; the last two do
 * nothing when no call is active.
 */
package com.bellator.snapcentral.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.twilio.voice.Call;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Voice calls to support. initClient fetches a voice access token from the portal and posts a
 * sticky TwilioStatusEvent: 2 ready or 3 connect failure; connect posts 4 connecting.
 */
public class TwilioHelper {

    private static final String VOICE_TOKEN_PAGE = "voice_token.aspx";

    public Call activeCall;
    private Context context;
    private Call.Listener listener;
    private String accessToken;

    public void initClient(Context context, Bundle extras, Call.Listener listener) {
        this.context = context;
        this.listener = listener;
        new Thread(() -> {
            // A null extras becomes an empty Bundle because HttpServerCalls.open reads headers
            // from it. fetch returns "" on any failure, and the next line turns that into status
            // 3.
            accessToken = HttpServerCalls.fetch(VOICE_TOKEN_PAGE, extras == null ? new Bundle() : extras);
            EventBus.getDefault().postSticky(new TwilioStatusEvent(TextUtils.isEmpty(accessToken) ? 3 : 2));
        }).start();
    }

    public void connect(String to) {
        Map<String, String> params = new HashMap<>();
        // A null or empty destination leaves params empty, so the call is made with no To
        // parameter.
        if (!TextUtils.isEmpty(to))
            params.put("To", to);
        ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken).params(params).build();
        activeCall = Voice.connect(context, connectOptions, listener);
        EventBus.getDefault().postSticky(new TwilioStatusEvent(4));
    }

    public void sendDigits(String digits) {
        if (activeCall != null)
            activeCall.sendDigits(digits);
    }

    public void disconnect() {
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;
        }
    }

    public static class TwilioStatusEvent {
        private final int status;

        public TwilioStatusEvent(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
