/*
 * Hosts the game in an activity. onCreate derives the game configuration from the package name,
 * builds Pinball, shows its view and registers receivers for screen lock and connectivity.
 * Resuming is gated by mScreenLock: 2 means screen off, 1 means screen on but still locked, and 0
 * means unlocked. The game and the accelerometer listener resume only at 0, either in onResume or
 * when the user unlocks while the activity is resumed. If building Pinball fails, the exception is
 * printed and pinball stays null, which the lifecycle methods check before using it.
 */
package se.valranor.pinball.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.DeviceMotionListener;

/**
 * Pinball Activity
 * 
 * 
 */
abstract public class PinballActivity extends Activity {
  public static final boolean LOG = false;
  /**
   * Matches packages "se.valranor.pinball.<game>" and "se.valranor.lite.pinball.<game>", with any further
   * dotted suffix. Group 1 is ".lite" or empty, and group 2 is the game name.
   */
  private static Pattern pkg_rx = Pattern
      .compile("^se\\.valranor(\\.lite|)\\.pinball\\.([^.]+)($|\\..*$)");

  public Pinball pinball;
  NetworkStateReceiver networkStateReceiver;
  
  /** Screen Lock BroadcastReceiver */
  BroadcastReceiver mReceiver;
  /** ScreenLock state */
  protected int mScreenLock;
  /** True from onResume to onPause; an unlock resumes the game only then. */
  private boolean mResumed;

  /** Sensor listener used for accelerometer information */
  DeviceMotionListener sensorListener;
  public int orientation;

  private SensorManager sensorManager;
  private Sensor accelerometerSensor;

  public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it reports the network as
      // available.
      boolean noConnectivity = intent.getBooleanExtra(
          ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      if (pinball != null) {
        pinball.setNetworkAvailable(!noConnectivity);
      }
    }
  }

  /**
   * ScreenLock BroadcastReceiver
   * 
   */
  public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Screen off sets 2 from any state, screen on moves 2 to 1, and user present moves 1 to 0.
      // So the sequence off, on, unlock while the activity is resumed calls resume() once.
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        mScreenLock = 2;
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        if (mScreenLock == 2) {
          mScreenLock = 1;
        }
      } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        if (mScreenLock == 1) {
          mScreenLock = 0;
          if (mResumed) {
            resume();
          }
        }
      }
    }
  }

  /** Derives game name and lite flag from the package name. */
  public void setupPinballConfig(PinballGameConfig config)
      throws IOException {
    // If the package does not match, config is left as constructed. For example,
    // se.valranor.lite.pinball.tilt.extra gives lite true, game tilt, display name and scene Tilt,
    // and toplist name android-lite.
    String pkg = getPackageName();
    Matcher match = pkg_rx.matcher(pkg);
    if (match.matches()) {
      boolean lite = match.group(1).equals(".lite");
      String game = match.group(2);
      boolean release = true;
      String capGame = Character.toUpperCase(game.charAt(0)) + game.substring(1);
      config.displayName = capGame;
      config.toplistCategory = game;
      config.toplistName = "android" + (lite ? "-lite" : "")
          + (release ? "" : "-debug");
      config.scene = capGame;
      config.gameType = "full";
    }
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Hardware volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Starts unlocked so the first onResume resumes the game right away.
    mScreenLock = 0;
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    mReceiver = new ScreenReceiver();
    registerReceiver(mReceiver, filter);

    sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
    accelerometerSensor = sensorManager
        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    // Any failure leaves pinball null and sets no content view; the activity carries on without
    // the game.
    try {
      PinballGameConfig config = new PinballGameConfig();
      setupPinballConfig(config);
      pinball = new Pinball(this, config);
      sensorListener = new DeviceMotionListener(this, pinball.pinballLib);

      setContentView(pinball.pinballView);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Registered after the game is built. The receiver still checks for null because construction
    // can fail.
    networkStateReceiver = new NetworkStateReceiver();
    registerReceiver(networkStateReceiver, new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // ignore orientation/keyboard change
    orientation = newConfig.orientation;
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onPause() {
    mResumed = false;
    // The listener is removed on every pause and registered again only in resume().
    sensorManager.unregisterListener(sensorListener, accelerometerSensor);
    if (pinball != null) {
      pinball.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    if (pinball != null) {
      // Tells the audio system whether music is already active on the device before the game
      // resumes.
      AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      pinball.muteMusic(am.isMusicActive());
    }

    super.onResume();
    mResumed = true;
    // While the screen is off or locked (1 or 2), resuming waits for ACTION_USER_PRESENT.
    if (mScreenLock == 0) {
      resume();
    } 
  }
  
  protected void resume(){
    if (pinball != null) {
      pinball.onResume();
    }
    sensorManager.registerListener(sensorListener, accelerometerSensor,
        SensorManager.SENSOR_DELAY_GAME);
  }

  @Override
  protected void onDestroy() {
    if (pinball != null) {
      pinball.onDestroy();
    }
    // Unregisters both receivers that onCreate registered.
    unregisterReceiver(mReceiver);
    unregisterReceiver(networkStateReceiver);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (pinball == null) {
      super.onBackPressed();
      return;
    }
    // Back is handled by the game unless it reports the title screen.
    if (!pinball.onBackPressed()) {
      super.onBackPressed();
    }
  }
}
