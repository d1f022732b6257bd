/*
 * Drives VoiceCallActivity as started from the call tab. The call reaches Connected once the main
 * looper has advanced three seconds, and only then shows the dial pad. A key press plays a tone
 * from the screen's SoundPool and logs the digits under TwilioVoice; disconnecting finishes the
 * screen, gives back audio focus and sends the web view to the search page. Without a session
 * cookie the call fails and the screen closes a second later; offline, the button waits until
 * connectivity returns.
 */
package com.bellator.snapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest extends AppTest {

    /**
     * Clicks the call tab, takes the intent WebViewActivity started for a result and runs the call
     * screen through setup with it, so its extras are what the tab sent.
     */
    private static VoiceCallActivity startCall(WebViewActivity activity) {
        activity.findViewById(R.id.imgv_nav_call).performClick();
        ShadowActivity.IntentForResult call = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(VoiceCallActivity.class, call.intent).setup().get();
    }

    /**
     * Reads the status text the tests poll to follow the call.
     */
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

        // Nothing connects before three seconds of looper time; await then polls until the state
        // reads Connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> state(call).equals("Connected"));
        assertTrue(dialPad.isShown());

        // Child index 4 of the pad grid is the 5 key, which the text check confirms before the
        // click.
        Button five = (Button) ((ViewGroup) dialPad).getChildAt(4);
        assertEquals("5", five.getText().toString());
        five.performClick();
        // The player and its SoundPool are private, so reflection reaches them to check that
        // R.raw.a5 was played.
        SoundPool keyTones = ReflectionHelpers.getField(ReflectionHelpers.getField(call, "dialKeyPlayer"), "soundPool");
        assertTrue(shadowOf(keyTones).wasResourcePlayed(R.raw.a5));
        assertTrue(ShadowLog.getLogsForTag("TwilioVoice").get(0).msg.startsWith("digits 5"));

        // While connected the same button disconnects; idling the looper lets the finish run.
        call.findViewById(R.id.bv_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isFinishing());
        // The call's audio focus is given back.
        ShadowAudioManager audio = shadowOf((AudioManager) call.getSystemService(Context.AUDIO_SERVICE));
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        // Handing the call screen's cancelled result back makes the web view change page to
        // search.aspx.
        shadowOf(activity).receiveResult(call.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:$.mobile.changePage('https://portal.example/search.aspx')", lastUrl(activity));
    }

    @Test
    public void callWithoutSessionFailsAndCloses() throws Exception {
        VoiceCallActivity call = startCall(launch(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No session cookie was set in this test, which leads to the failure state.
        await(() -> state(call).equals("The call failed."));
        assertFalse(call.findViewById(R.id.gl_dial_pad).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
    }

    @Test
    public void callOfflineWaitsAndConnectsOnReconnect() throws Exception {
        setCookies(SESSION);
        WebViewActivity activity = launch(null);
        // Count of registered receivers before the call screen exists, compared again after it is
        // destroyed.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        activity.findViewById(R.id.imgv_nav_call).performClick();
        ActivityController<VoiceCallActivity> controller = Robolectric.buildActivity(VoiceCallActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        VoiceCallActivity call = controller.get();
        // Offline before the three seconds pass, the button reads Disconnect; back online, it
        // turns into an enabled Connect that starts the call on click.
        setOnline(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Button connect = call.findViewById(R.id.bv_connect);
        assertEquals("Disconnect", connect.getText().toString());
        setOnline(true);
        assertEquals("Connect", connect.getText().toString());
        assertTrue(connect.isEnabled());
        connect.performClick();
        await(() -> state(call).equals("Connected"));
        assertFalse(call.isFinishing());

        // Closing the screen lets go of its connectivity receiver.
        controller.destroy();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
