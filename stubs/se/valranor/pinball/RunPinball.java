package se.valranor.pinball;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/**
 * The start: runs the app under Robolectric against the toplist server stand-in and plays the
 * script given with -Dscript=FILE, one line at a time. Engine events: score N, toplist, settings,
 * rank N CHANNEL, menu STATE, volume effects|music N, mute 0|1, local A B C, url U, market U,
 * sound NAME, text T. User actions: tap ID, type ID TEXT, seek ID N, back, pause, resume, touch X Y,
 * key NAME, pinch FROM TO, tilt G..., screen off|on, unlock, network on|off, unfocus, quit. After
 * each line it prints the dialog shown, any alert or started activity, and what the engine got.
 */
@RunWith(RobolectricTestRunner.class)
public class RunPinball {
  private Host host;
  private boolean keptOn = false;

  @Test
  public void run() throws Exception {
    String script = System.getProperty("script");
    assertNotNull("Give the script file with -Dscript=FILE", script);
    // The app leaves its asset descriptors open on purpose (the engine reads through them).
    dalvik.system.CloseGuard.setEnabled(false);
    try (ToplistServer server = ToplistServer.forApp(
        org.robolectric.RuntimeEnvironment.getApplication(), 10)) {
      host = new Host();
      System.out.println("started " + host.activity.getTitle() + ", scene " + host.engine.scene
          + ", game type " + host.engine.gameType);
      report();
      for (String line : Files.readAllLines(Paths.get(script))) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        System.out.println("> " + line);
        String[] w = line.split(" +", 3);
        play(w, line);
        if (!host.activity.isDestroyed()) {
          host.frame();
        }
        report();
      }
    }
  }

  private void play(String[] w, String line) throws InterruptedException {
    switch (w[0]) {
    case "score":
      host.engine.reportScore(Long.parseLong(w[1]));
      break;
    case "toplist":
      host.engine.showHighScoreList();
      break;
    case "settings":
      host.engine.showSettings();
      break;
    case "rank":
      host.engine.requestRankForScore(Long.parseLong(w[1]), w[2]);
      break;
    case "menu":
      host.engine.message("ui:menu-state", w[1].chars().toArray());
      break;
    case "volume":
      host.engine.message("ui:sound:volume:" + w[1], new int[] { Integer.parseInt(w[2]) });
      break;
    case "mute":
      host.engine.message("ui:sound:muted:music", new int[] { Integer.parseInt(w[1]) });
      break;
    case "local":
      String[] scores = line.substring(6).trim().split(" +");
      int[] values = new int[scores.length];
      for (int i = 0; i < values.length; i++) {
        values[i] = Integer.parseInt(scores[i]);
      }
      host.engine.message("toplist-local", values);
      break;
    case "url":
      host.engine.openUrl(w[1]);
      break;
    case "market":
      host.engine.launchMarket(w[1]);
      break;
    case "sound":
      System.out.println("sound " + w[1] + ": handle " + host.engine.sound(w[1]));
      break;
    case "text":
      long size = host.engine.text(line.substring(5).replace("\\n", "\n"));
      System.out.println("text: " + (size >>> 32) + "x" + (size & 0xffffffffL));
      break;
    case "tap":
      find(w[1]).performClick();
      break;
    case "type":
      ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
      break;
    case "seek":
      ((SeekBar) find(w[1])).setProgress(Integer.parseInt(w[2]));
      break;
    case "back":
      Dialog dialog = shownDialog();
      if (dialog != null) {
        dialog.onBackPressed();
      } else {
        host.activity.onBackPressed();
      }
      break;
    case "pause":
      host.controller.pause();
      break;
    case "resume":
      host.controller.resume();
      break;
    case "touch":
      float x = Float.parseFloat(w[1]);
      float y = Float.parseFloat(w[2]);
      host.touch(MotionEvent.ACTION_DOWN, x, y);
      host.touch(MotionEvent.ACTION_UP, x, y);
      break;
    case "key":
      int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
      // KeyEvent(action, code) gives downTime and eventTime 0 and no repeats, unlike keys from a
      // device.
      host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      break;
    case "pinch":
      // Two fingers on a line, from one distance apart to the other.
      float from = Float.parseFloat(w[1]);
      float to = Float.parseFloat(w[2]);
      host.touch(MotionEvent.ACTION_DOWN, 100, 200);
      host.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 200, 100 + from, 200);
      // The second finger reaches its end distance in two moves, where a device would send many
      // moves in between.
      host.touch(MotionEvent.ACTION_MOVE, 100, 200, 100 + (from + to) / 2, 200);
      host.touch(MotionEvent.ACTION_MOVE, 100, 200, 100 + to, 200);
      host.touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 200, 100 + to, 200);
      host.touch(MotionEvent.ACTION_UP, 100, 200);
      break;
    case "tilt":
      for (String g : line.substring(5).trim().split(" +")) {
        host.accelerate(Float.parseFloat(g));
      }
      break;
    case "screen":
      if (w[1].equals("off")) {
        host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.controller.pause();
      } else {
        host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.controller.resume();
      }
      break;
    case "unlock":
      host.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
      break;
    case "network":
      host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
          .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, w[1].equals("off")));
      break;
    case "unfocus":
      host.view.onWindowFocusChanged(false);
      break;
    case "quit":
      host.controller.pause().stop().destroy();
      break;
    default:
      System.out.println("unknown line: " + line);
    }
  }

  private static Dialog shownDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private View find(String idName) {
    int id = host.activity.getResources().getIdentifier(idName, "id",
        host.activity.getPackageName());
    Dialog dialog = shownDialog();
    View view = dialog != null ? dialog.findViewById(id) : host.activity.findViewById(id);
    if (view == null) {
      throw new IllegalArgumentException("no view " + idName + " on screen");
    }
    return view;
  }

  private void report() {
    for (String line : host.engine.takeReceived()) {
      System.out.println("  engine <- " + line);
    }
    Dialog dialog = shownDialog();
    if (dialog instanceof AlertDialog) {
      System.out.println("  alert: " + shadowOf((AlertDialog) dialog).getMessage());
    } else if (dialog != null) {
      System.out.println("  dialog:");
      print(dialog.getWindow().getDecorView());
    }
    Intent intent;
    while ((intent = shadowOf(host.activity).getNextStartedActivity()) != null) {
      System.out.println("  started: " + intent.getAction() + " " + intent.getData());
    }
    if (host.view != null && host.view.getKeepScreenOn() != keptOn) {
      keptOn = !keptOn;
      System.out.println("  screen kept on: " + keptOn);
    }
    if (host.activity.isFinishing()) {
      System.out.println("  activity finished");
    }
  }

  private void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    String name = view.getId() > 0x7f000000
        ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
    if (view instanceof ListView) {
      ListAdapter rows = ((ListView) view).getAdapter();
      for (int i = 0; rows != null && i < rows.getCount(); i++) {
        System.out.println("    " + name + Host.toplistRow(rows.getView(i, null, (ViewGroup) view)));
      }
    } else if (view instanceof SeekBar) {
      SeekBar bar = (SeekBar) view;
      System.out.println("    " + name + bar.getProgress() + " of " + bar.getMax());
    } else if (view instanceof CheckBox) {
      CheckBox box = (CheckBox) view;
      System.out.println("    " + name + (box.isChecked() ? "[x] " : "[ ] ") + box.getText());
    } else if (view instanceof TextView && name.length() > 0) {
      System.out.println("    " + name + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i));
      }
    } else if (name.length() > 0) {
      System.out.println("    " + name + view.getClass().getSimpleName());
    }
  }
}
