package se.valranor.pinball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.valranor.pinball.Host;
import se.valranor.pinball.robobot.R;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  /**
   * The four cfg:set values for each quality level from 0 to 4. The level indexes the row.
   */
  private static final int[][] CONFIG_ROWS = { { 1, 0, 1, 0 }, { 1, 0, 1, 1 }, { 2, 1, 1, 2 },
      { 3, 1, 1, 3 }, { 3, 1, 0, 3 } };

  /**
   * The same preferences file the app saves to, read back to check what was stored.
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
      .getSharedPreferences("PinballDB", 0);

  /** The cfg:set lines of a level, as the engine receives them. */
  private static List<String> rows(int level) {
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < 4; i++) {
      rows.add("cfg:set [" + i + ", " + CONFIG_ROWS[level][i] + "]");
    }
    return rows;
  }

  private static List<String> sentRows(Host host) {
    List<String> rows = new ArrayList<String>();
    // takeReceived empties the engine's log, so calling this helper consumes the log.
    for (String line : host.engine.takeReceived()) {
      if (line.startsWith("cfg:set")) {
        rows.add(line);
      }
    }
    return rows;
  }

  private static void send(Host host, String channel, int... value) {
    host.engine.message(channel, value);
    host.settle();
  }

  private static void menu(Host host, String state) {
    // The state name goes as its character codes, one int for each character.
    send(host, "ui:menu-state", state.chars().toArray());
  }

  @Test
  public void settingsDialogSavesAndSendsLevelAndFpsMeter() {
    Host host = new Host();
    host.engine.showSettings();
    host.settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    SeekBar level = dialog.findViewById(R.id.settings_light_bar);
    assertEquals(2, level.getProgress());
    host.engine.takeReceived();

    // Moving the bar saves the level and sends level 4's rows at once.
    level.setProgress(4);
    host.settle();
    assertEquals(4, prefs.getInt("META_LEVEL", -1));
    assertEquals(rows(4), sentRows(host));

    ((CheckBox) dialog.findViewById(R.id.settings_fps_meter)).performClick();
    host.settle();
    assertTrue(prefs.getBoolean("FPS_METER", false));
    // The checked box reaches the engine as 1.
    assertEquals("[1]", host.engine.values.get("cfg:fps-meter"));
    host.engine.takeReceived();

    dialog.findViewById(R.id.settings_defaults).performClick();
    host.settle();
    assertEquals(2, prefs.getInt("META_LEVEL", -1));
    assertEquals(2, level.getProgress());
    // The first four rows are level 2's. More rows may follow them.
    assertEquals(rows(2), sentRows(host).subList(0, 4));

    dialog.findViewById(R.id.settings_ok).performClick();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void rendererPicksTheDefaultLevel() {
    Host host = new Host();
    Settings settings = host.activity.pinball.settings;
    // Drops the start-up messages so that each case sees only its own rows.
    host.engine.takeReceived();
    // Each renderer name is paired with the level it must pick. An unknown Adreno falls back to
    // level 1.
    String[][] cases = { { "Adreno (TM) 200", "1" }, { "Adreno (TM) 330", "1" },
        { "Adreno (TM) 320", "3" }, { "Adreno (TM) 220", "3" }, { "Adreno X", "1" },
        { "PowerVR SGX 540", "3" }, { "Mali-400 MP", "2" }, { "NVIDIA Tegra 3", "3" } };
    for (String[] c : cases) {
      settings.setRenderer(c[0]);
      settings.applySettings(host.activity.pinball.pinballLib);
      host.settle();
      assertEquals(c[0], rows(Integer.parseInt(c[1])), sentRows(host));
    }
    // On Samsung the same Mali GPU picks level 4, not 2.
    ShadowBuild.setManufacturer("samsung");
    settings.setRenderer("Mali-400 MP");
    settings.applySettings(host.activity.pinball.pinballLib);
    host.settle();
    assertEquals(rows(4), sentRows(host));
  }

  @Test
  public void engineSettingsAndLocalToplistOutliveARestart() {
    Host host = new Host();
    // The engine sends volumes as fractions of 4096: 2048 is 0.5 and 1024 is 0.25.
    send(host, "ui:sound:volume:effects", 2048);
    send(host, "ui:sound:volume:music", 1024);
    send(host, "ui:sound:muted:music", 1);
    send(host, "toplist-local", 300, 200, 100);
    assertEquals(0.5f, prefs.getFloat("EFFECTS_VOLUME", 0), 0);
    assertTrue(prefs.getBoolean("MUSIC_MUTED", false));

    // Pausing stores the local toplist as comma-separated text.
    host.controller.pause();
    assertEquals("300,200,100", prefs.getString("toplist-local", null));
    host.controller.stop().destroy();
    assertTrue(host.engine.released);

    // A new Host reads the saved values and sends them to its engine.
    List<String> got = new Host().engine.received;
    assertTrue(got.containsAll(Arrays.asList("toplist-local [300, 200, 100]",
        "ui:sound:volume:effects [0.5]", "ui:sound:volume:music [0.25]",
        "ui:sound:muted:music [1]")));
  }

  @Test
  public void menuStateRulesBackAndScreenAndPlayingCancelsTheToplistFetch() {
    Host host = new Host();
    menu(host, "playing");
    assertTrue(host.view.getKeepScreenOn());
    // While playing, back does not finish the activity. The engine receives it as a key-down
    // message.
    host.activity.onBackPressed();
    host.settle();
    assertFalse(host.activity.isFinishing());
    assertTrue(host.engine.received.contains("input:key-down [66, 97, 99, 107]"));

    // The fetch is held until playing has cancelled it.
    List<Runnable> held = new ArrayList<Runnable>();
    // The tasks that AsyncTask would run are held in this list, so the fetch runs only when the
    // test calls it.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    host.engine.showHighScoreList();
    shadowOf(Looper.getMainLooper()).idle();
    // Entering playing again cancels the pending fetch.
    menu(host, "playing");
    held.get(0).run();
    host.settle();
    Dialog toplist = ShadowDialog.getLatestDialog();
    // The cancelled fetch never fills the dialog, so its progress indicator stays visible.
    assertEquals(View.VISIBLE, toplist.findViewById(R.id.toplist_progress).getVisibility());
    toplist.dismiss();

    // Leaving play lets the screen sleep again, and back then finishes the activity.
    menu(host, "title");
    assertFalse(host.view.getKeepScreenOn());
    host.activity.onBackPressed();
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void touchesKeysAndPinchReachTheEngine() {
    Host host = new Host();
    host.engine.takeReceived();
    // A first finger going down arrives as action 0 on pointer 0.
    host.touch(MotionEvent.ACTION_DOWN, 10, 20);
    host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    host.settle();
    // key 0 21 is a key-down of keycode 21, the left dpad key. Back never reaches the engine.
    assertEquals(Arrays.asList("touch 0 0 10.0 20.0", "key 0 21"), host.engine.takeReceived());

    // The pointer at index 1 goes down with the fingers 200 px apart. The pointer index sits in
    // the action bits above bit 8.
    host.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 300, 100);
    // At 400 px apart the pinch begins, and its first change is reported in the same event. Both
    // are at factor 1.0.
    host.touch(MotionEvent.ACTION_MOVE, 100, 100, 500, 100);
    // 600 px against the starting 400 px gives 1.5.
    host.touch(MotionEvent.ACTION_MOVE, 100, 100, 700, 100);
    host.touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 100, 700, 100);
    host.settle();
    List<String> zoom = new ArrayList<String>();
    for (String line : host.engine.takeReceived()) {
      if (line.startsWith("input:zoom")) {
        zoom.add(line);
      }
    }
    // The factors arrive scaled by 4096, so 1.0 is 4096 and 1.5 is 6144. The end keeps the last
    // span.
    assertEquals(Arrays.asList("input:zoom [0, 4096]", "input:zoom [1, 4096]",
        "input:zoom [1, 6144]", "input:zoom [2, 6144]"), zoom);
  }

  @Test
  public void linksStartViewIntents() {
    Host host = new Host();
    host.engine.openUrl("http://localhost/help");
    // Both links go out as ACTION_VIEW intents that carry the link as their data.
    host.engine.launchMarket("market://details?id=se.valranor.pinball.robobot");

    Intent market = shadowOf(host.activity).getNextStartedActivity();
    Intent url = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, url.getAction());
    assertEquals("http://localhost/help", url.getDataString());
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=se.valranor.pinball.robobot", market.getDataString());
  }

  @Test
  public void lifecycleSuspendsResumesAndWaitsForTheUserAfterTheScreenLock() {
    Host host = new Host();
    // Pausing suspends the engine, and resuming lifts the suspension.
    host.controller.pause();
    assertTrue(host.engine.suspended);
    host.controller.resume();
    assertFalse(host.engine.suspended);

    host.controller.pause();
    // A screen turned off while paused makes resume wait. The engine stays suspended through
    // screen on until the user unlocks.
    host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    host.settle();
    host.controller.resume();
    host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    host.settle();
    assertTrue(host.engine.suspended);
    host.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    host.settle();
    assertFalse(host.engine.suspended);

    // Locked and unlocked while in the background, the game waits for the app to come back.
    host.controller.pause();
    // While the app is paused, the unlock does not resume the game. Only the activity's resume
    // does.
    for (String action : new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
        Intent.ACTION_USER_PRESENT }) {
      host.activity.sendBroadcast(new Intent(action));
      host.settle();
    }
    assertTrue(host.engine.suspended);
    host.controller.resume();
    assertFalse(host.engine.suspended);

    host.engine.takeReceived();
    // Losing the network sends ui:leader 1, getting it back sends 2, and losing window focus sends
    // an empty ui:background.
    host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    host.settle();
    host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    host.settle();
    host.view.onWindowFocusChanged(false);
    host.settle();
    assertEquals(Arrays.asList("ui:leader [1]", "ui:leader [2]", "ui:background []"),
        host.engine.takeReceived());

    // Going all the way down releases the engine.
    host.controller.pause().stop().destroy();
    assertTrue(host.engine.released);
  }
}
