/*
 * Runs an outgoing voice call screen with a dial pad, driving a TwilioHelper call and reacting to
 * its status through sticky EventBus events. onStart registers for events and, 3 s later, starts
 * the client unless the connect button was pressed first. The Call.Listener callbacks post status
 * events, which onEventMainThread handles on the main thread to update the label, show the dial
 * pad or close the screen. Audio focus and mode are taken on connect and restored on failure or
 * disconnect. A connectivity broadcast lets a connect attempt blocked by a missing network be
 * retried from the button.
 */
package com.bellator.snapcentral;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.bellator.snapcentral.utils.TwilioHelper;
import com.bellator.snapcentral.utils.Utils;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class VoiceCallActivity extends AbsActivity {
  /**
   * Holds the audio mode saved when focus is taken, so releasing focus can restore it; it stays
   * MODE_INVALID until a call connects.
   */
  private int savedAudioMode = AudioManager.MODE_INVALID;
  private SoundPoolPlayer dialKeyPlayer;
  /**
   * isWaitingForInternet is set when initTwilio finds no network. The broadcast listener then sets
   * isConnectOffered, so the next button press calls initTwilio.
   */
  private boolean isWaitingForInternet, isConnectOffered;
  private View imgv_headshot, imgv_mini_headshot;
  private ViewGroup gl_dial_pad;
  private TextView tv_state;
  private Button bv_connect;
  /**
   * allowConnect gates the delayed auto-connect in onStart, and any button press clears it.
   * isCallConnecting keeps a repeated status 2 from calling connect twice. allowDisconnect gates
   * sending digits.
   */
  private boolean allowDisconnect, allowConnect = true, isCallConnecting;
  private SoundPoolManager soundPoolManager;
  private AudioManager audioManager;
  private AudioFocusRequest focusRequest;
  private Disposable connectionSubscription;
  private TwilioHelper.TwilioStatusEvent event;
  /**
   * Captured once in onCreate; changeUI uses it to pick which views to toggle.
   */
  private int orientation;
  private TwilioHelper mTwilioHelper;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_voip_call_new);
    orientation = getResources().getConfiguration().orientation;
    gl_dial_pad = findViewById(R.id.gl_dial_pad);
    dialKeyPlayer = new SoundPoolPlayer(this);
    soundPoolManager = SoundPoolManager.getInstance(this);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Speakerphone is switched on from the start, so call audio plays out loud by default.
    audioManager.setSpeakerphoneOn(true);

    // Hardware volume keys adjust the voice-call stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    // handleClick casts each child of the grid to Button and reads its label.
    for (int i = 0; i < gl_dial_pad.getChildCount(); i++) {
      gl_dial_pad.getChildAt(i).setOnClickListener(this::handleClick);
    }


    bv_connect = findViewById(R.id.bv_connect);
    tv_state = findViewById(R.id.tv_state);
    imgv_headshot = findViewById(R.id.imgv_headshot);
    imgv_mini_headshot = findViewById(R.id.imgv_mini_headshot);

    bv_connect.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Any press cancels the pending auto-connect. With a live helper it hangs up and drops the
        // reference; after a network wait it starts a connect; otherwise it just closes the
        // screen.
        allowConnect=false;
        if (mTwilioHelper != null) {
          mTwilioHelper.disconnect();
          mTwilioHelper = null;
        } else if (isConnectOffered) {
          isConnectOffered = false;
          bv_connect.setText(R.string.disconnect_voip_call);
          initTwilio();
        } else {
          finish();
        }
      }
    });
    // Starts in the not-connected layout; status 5 later calls changeUI(true).
    changeUI(false);

    Typeface mediumFont =
        Typeface.createFromAsset(getAssets(), "fonts/cabin_condensed_medium.ttf");
    bv_connect.setTypeface(mediumFont);
    Typeface regularFont =
        Typeface.createFromAsset(getAssets(), "fonts/cabin_condensed_regular.ttf");
    tv_state.setTypeface(regularFont);
    allowDisconnect = true;
    initConnectionBroadcastListener();
  }

  private void changeUI(boolean isConnected) {
    // ORIENTATION_UNDEFINED leaves visibility as inflated. In portrait the large and mini
    // headshots swap. In landscape only the dial pad changes, and GONE frees its space instead of
    // leaving a blank area.
    switch (orientation) {
      case Configuration.ORIENTATION_UNDEFINED:
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        if (isConnected) {
          imgv_headshot.setVisibility(View.INVISIBLE);
          imgv_mini_headshot.setVisibility(View.VISIBLE);
          gl_dial_pad.setVisibility(View.VISIBLE);
        } else {
          imgv_headshot.setVisibility(View.VISIBLE);
          imgv_mini_headshot.setVisibility(View.INVISIBLE);
          gl_dial_pad.setVisibility(View.INVISIBLE);
        }
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        if (isConnected) {
          gl_dial_pad.setVisibility(View.VISIBLE);
        } else {
          gl_dial_pad.setVisibility(View.GONE);
        }

        break;
    }
  }

  private void initConnectionBroadcastListener() {
    // Listens for system connectivity changes; onDestroy disposes this subscription.
    IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    connectionSubscription = RxBroadcast.fromBroadcast(getApplicationContext(), intentFilter).subscribe(intent -> {
      // Reacts only after initTwilio found no network. It re-enables the button, which then
      // calls initTwilio.
      if (isWaitingForInternet) {
        isWaitingForInternet = false;
        isConnectOffered = true;
        bv_connect.setEnabled(true);
        bv_connect.setText(R.string.connect_voip_call);
      }
    });
  }

  @Override protected void onRefreshLocale(Locale locale) {

  }

  private void handleClick(View view) {
    // The label is both the DTMF digit sent and the key for a sound id: 0–9 map to themselves, *
    // to 10 and # to 11, and any other label is parsed as an integer. For example "#" sends "#"
    // and plays sound 11.
    String digit = ((Button) view).getText().toString();
    int soundId;
    switch (digit) {
      case "1":
        soundId = 1;
        break;
      case "2":
        soundId = 2;
        break;
      case "3":
        soundId = 3;
        break;
      case "4":
        soundId = 4;
        break;
      case "5":
        soundId = 5;
        break;
      case "6":
        soundId = 6;
        break;
      case "7":
        soundId = 7;
        break;
      case "8":
        soundId = 8;
        break;
      case "9":
        soundId = 9;
        break;
      case "0":
        soundId = 0;
        break;
      case "*":
        soundId = 10;
        break;
      case "#":
        soundId = 11;
        break;
      default:
        soundId = Integer.parseInt(digit);
        break;
    }
    // Digits reach the call only while a helper exists, but the tone always plays, so keys pressed
    // before connecting give local feedback only.
    if (allowDisconnect && mTwilioHelper != null) {
      mTwilioHelper.sendDigits(digit);
    }
    playDigitalTone(soundId);
  }

  public void playDigitalTone(int soundId) {
    dialKeyPlayer.play(soundId);
  }

  /**
   * Without a network it only marks the wait and returns, and the connectivity listener then
   * offers a retry. Once a helper exists, further calls do nothing.
   */
  private void initTwilio() {
    if (!Utils.isConnected(this)) {
      isWaitingForInternet = true;
      return;
    }
    if (mTwilioHelper == null) {
      mTwilioHelper = new TwilioHelper();
      mTwilioHelper.initClient(this, getIntent().getExtras(), new Call.Listener() {
        @Override public void onRinging(Call call) {
        }

        // Posted status codes are 3 for connect failure, 5 for connected and 6 for disconnected.
        // onEventMainThread handles 2, 3, 4, 5 and 6.
        @Override public void onConnectFailure(Call call, CallException e) {
          EventBus.getDefault()
              .postSticky(new TwilioHelper.TwilioStatusEvent(3));
          setAudioFocus(false);
        }

        // Focus is taken before the call is stored on the helper and status 5 is posted.
        @Override public void onConnected(Call call) {
          setAudioFocus(true);
          mTwilioHelper.activeCall = call;
          EventBus.getDefault()
              .postSticky(new TwilioHelper.TwilioStatusEvent(5));
        }

        @Override public void onReconnecting(Call call, CallException e) {
        }

        @Override public void onReconnected(Call call) {
        }

        @Override public void onDisconnected(Call call, CallException e) {
          EventBus.getDefault()
              .postSticky(new TwilioHelper.TwilioStatusEvent(6));
          setAudioFocus(false);
        }
      });
    }
  }

  private void setAudioFocus(boolean setFocus) {
    if (audioManager != null) {
      if (setFocus) {
        savedAudioMode = audioManager.getMode();
        // On Android O and later the request object is kept in focusRequest, so the release branch
        // can abandon that same request; older versions use the stream-based request and the
        // null-listener abandon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          AudioAttributes playbackAttributes =
              new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                  .build();
          focusRequest =
              new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                  .setAudioAttributes(playbackAttributes)
                  .setAcceptsDelayedFocusGain(true)
                  .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                    // Focus changes are received but not acted on.
                    @Override public void onAudioFocusChange(int i) {
                    }
                  })
                  .build();
          audioManager.requestAudioFocus(focusRequest);
        } else {
          audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
              AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // Switch to in-communication mode for the call.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      } else {
        // Restores the mode saved when focus was taken.
        audioManager.setMode(savedAudioMode);
        if (focusRequest != null)
          audioManager.abandonAudioFocusRequest(focusRequest);
        else
          audioManager.abandonAudioFocus(null);
      }
    }
  }

  @Override public void onStart() {
    super.onStart();
    // registerSticky also delivers any status event posted while the activity was stopped.
    EventBus.getDefault().registerSticky(this);
    // 3000 ms after each start, this connects only if no button press has cleared allowConnect.
    // Clearing it here keeps a later onStart from connecting a second time.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        if (allowConnect) {
          initTwilio();
          allowConnect=false;
        }
      }
    },3000);
  }

  public void onEventMainThread(TwilioHelper.TwilioStatusEvent event) {
    // Each event is removed once delivered, so a later registerSticky does not replay it.
    EventBus.getDefault().removeStickyEvent(event);
    this.event = event;
    switch (event.getStatus()) {
      case 6:
        finish();
        break;
      case 2:
        try {
          // connect is called with an empty string, and only while no connect is already in
          // progress; status 4 later only relabels the state.
          if (!isCallConnecting) {
            if (mTwilioHelper != null) {
              mTwilioHelper.connect("");
            }
          }
          tv_state.setText(R.string.connecting_voip_call);
          isCallConnecting = true;
        } catch (Exception e) {
          e.printStackTrace();
          tv_state.setText(R.string.error_in_voip_call);
          bv_connect.setEnabled(false);
          new Handler().postDelayed(this::finish, 1000);
        }
        break;
      case 5:
        tv_state.setText(R.string.connected_voip_call);
        // Once connected, digit sending is allowed, the in-progress flag resets and the dial pad
        // appears.
        allowDisconnect = true;
        isCallConnecting = false;
        changeUI(true);
        break;
      case 4:
        tv_state.setText(R.string.connecting_voip_call);
        break;
      case 3:
        // Like a failed connect above: the error shows for 1 s before the screen closes.
        tv_state.setText(R.string.error_in_voip_call);
        bv_connect.setEnabled(false);
        new Handler().postDelayed(this::finish, 1000);
        break;
    }
  }

  @Override public void onStop() {
    super.onStop();
    // No events arrive while stopped. Sticky posts made in the meantime are picked up at the next
    // onStart.
    EventBus.getDefault().unregister(this);

    // A rotation or other configuration change keeps the call and the tone player alive; a real
    // stop hangs up and releases the dial tones.
    if (isChangingConfigurations()) {
      Utils.logD("configuration is changing, not destroying twilio client");
    } else {
      if (mTwilioHelper != null) {
        mTwilioHelper.disconnect();
      }
      dialKeyPlayer.release();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // The sound pool manager and the connectivity subscription are released only here.
    soundPoolManager.release();
    connectionSubscription.dispose();
  }
}
