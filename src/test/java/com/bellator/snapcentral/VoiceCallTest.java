package com.bellator.snapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest extends AppTest {

    private static VoiceCallActivity startCall(WebViewActivity activity) {
        activity.findViewById(R.id.imgv_nav_call).performClick();
        ShadowActivity.IntentForResult call = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(VoiceCallActivity.class, call.intent).setup().get();
    }

    private static String state(Activity call) {
        return ((TextView) call.findViewById(R.id.tv_state)).getText().toString();
    }

    @Test
    public void callConnectsAfterThreeSecondsDialsAndDisconnectsToSearch() throws Exception {
        setCookies(SESSION);
        WebViewActivity activity = launch(null);
        VoiceCallActivity call = startCall(activity);
        View dialPad = call.findViewById(R.id.gl_dial_pad);
        assertFalse(dialPad.isShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> state(call).equals("Connected"));
        assertTrue(dialPad.isShown());

        Button five = (Button) ((ViewGroup) dialPad).getChildAt(4);
        assertEquals("5", five.getText().toString());
        five.performClick();
        SoundPool keyTones = ReflectionHelpers.getField(ReflectionHelpers.getField(call, "dialKeyPlayer"), "soundPool");
        assertTrue(shadowOf(keyTones).wasResourcePlayed(R.raw.a5));
        assertTrue(ShadowLog.getLogsForTag("TwilioVoice").get(0).msg.startsWith("digits 5"));

        call.findViewById(R.id.bv_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isFinishing());
        shadowOf(activity).receiveResult(call.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:$.mobile.changePage('https://portal.example/search.aspx')", lastUrl(activity));
    }

    @Test
    public void callWithoutSessionStaysUnconnected() throws Exception {
        VoiceCallActivity call = startCall(launch(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> portal.requests.stream().anyMatch(request -> request.startsWith("GET /voice_token.aspx")));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", state(call));
        assertFalse(call.findViewById(R.id.gl_dial_pad).isShown());
    }

    @Test
    public void callOfflineWaitsAndOffersConnectOnReconnect() {
        setCookies(SESSION);
        VoiceCallActivity call = startCall(launch(null));
        setOnline(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Button connect = call.findViewById(R.id.bv_connect);
        assertEquals("Disconnect", connect.getText().toString());
        setOnline(true);
        assertEquals("Connect", connect.getText().toString());
        assertTrue(connect.isEnabled());
    }
}
