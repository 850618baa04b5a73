/*
 * Builds the pinball game and connects it to Android. The constructor creates settings, the local
 * toplist, the leaderboard and audio, opens the packed data asset, creates the native game with
 * PinballLib.createGame and wraps it in a GL view. Messages from the game arrive through
 * gameCallback: dialog work is posted to the view, and replies go back through
 * pinballLib.writeMessage. When the view reports onInit, the game is told which channels to
 * observe and gets the stored toplist and settings. Lifecycle calls are forwarded, and onDestroy
 * nulls pinballLib and pinballView, so nothing that uses them may be called after it.
 */
package se.valranor.pinball.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeApp;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.ResourceFile;
import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.Utils;

public class Pinball {
  private static final String TAG = "nena";

  /**
   * Shared preferences file that onInit reads for the stored local toplist.
   */
  public static final String PREFS_NAME = "PinballDB";

  public NativeGlView pinballView;
  Leaderboard leaderboard;
  LocalToplist localToplist;
  Settings settings;
  public PinballLib pinballLib;

  /**
   * Both flags are set from the last ui:menu-state message: mayExit holds only on the title
   * screen, and maySleep on the title, suspended or rules screens. Both are true until the game
   * reports a state.
   */
  boolean mayExit = true;
  boolean maySleep = true;
  /**
   * Last value given to setNetworkAvailable, sent again in onInit once the view is ready.
   */
  boolean initNetworkState = false;

  private Context context;
  /**
   * Last keep-screen-on value requested, so repeated requests for the same value do nothing.
   */
  private boolean keepScreenOnState = false;
  AudioSystem audioSystem;

  /**
   * Handlers for outbound messages from the game
   *
   */
  PinballLib.GameCallback gameCallback = new PinballLib.GameCallback() {
    @Override
    public void showSettings() {
      // View.post runs the dialog on the view's UI thread.
      pinballView.post(new Runnable() {
        public void run() {
          settings.showSettings(pinballLib);
        }
      });
    }

    @Override
    public void showHighScoreList() {
      pinballView.post(new Runnable() {
        @Override
        public void run() {
          leaderboard.showToplist(null, true, new Leaderboard.Callback() {
            public void onShow() {
            }

            public void onDismiss() {
              // When the list closes, the game is sent ui:activate with an empty payload; onShow
              // needs no action.
              pinballLib.writeMessage("ui:activate", new int[] {});
            }
          });
        }
      });
    }

    @Override
    public void onMessage(String channel, int[] value) {
      if (channel.equals("ui:sound:volume:effects")) {
        // Volumes arrive as fixed point with 4096 as full scale, so 2048 becomes 0.5f.
        float volume = value[0] / 4096.f;
        settings.updateSetting("EFFECTS_VOLUME", volume);
      } else if (channel.equals("ui:sound:volume:music")) {
        float volume = value[0] / 4096.f;
        settings.updateSetting("MUSIC_VOLUME", volume);
      } else if (channel.equals("ui:sound:muted:music")) {
        // Any positive value stores true; zero or a negative value stores false.
        boolean enabled = value[0] > 0;
        settings.updateSetting("MUSIC_MUTED", enabled);
      } else if (channel.equals("toplist-local")) {
        localToplist.update(value);
      } else if (channel.equals("ui:menu-state")) {
        // The state name arrives as one int per character. Each is cast to a byte, keeping its low
        // 8 bits, and then decoded, so {116,105,116,108,101} gives "title".
        byte strv[] = new byte[value.length];
        for (int i = 0; i < strv.length; ++i) {
          strv[i] = (byte) value[i];
        }
        String ms = new String(strv);
        mayExit = ms.equals("title");
        maySleep = ms.equals("title") || ms.equals("suspended")
            || ms.equals("rules");
        // The screen is kept on in every other state, such as playing.
        setKeepScreenOn(!maySleep);
        if (ms.equals("playing")) {
          leaderboard.cancelAsyncTasks();
        }
      }
    }

    @Override
    public void reportScore(final long score) {
      pinballView.post(new Runnable() {
        @Override
        public void run() {
          leaderboard.showSubmitDialog(score, new Leaderboard.Callback() {
            public void onShow() {
            }

            public void onDismiss() {
              pinballLib.writeMessage("ui:activate", new int[] {});
            }
          });
        }
      });
    }

    @Override
    public void launchMarket(String url) {
      // Both link callbacks start whatever activity handles ACTION_VIEW for the URI, and they call
      // startActivity directly without posting it.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
    }

    @Override
    public void openUrl(String url) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
    }

    @Override
    public void requestRankForScore(long score, String channel) {
      // A rank of -1 sends no reply, so the requester hears nothing on its channel.
      int rank = leaderboard.getRankForScore(score);
      if (rank != -1) {
        pinballLib.writeMessage(channel, new int[] { rank });
      }
    }
  };

  /**
   * Adds two inputs to the native GL view: losing window focus sends ui:background, and pinch
   * gestures are forwarded as input:zoom.
   */
  private final class PinballView extends NativeGlView {
    private PinballView(NativeApp app, Context context) {
      super(app, context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (!hasFocus) {
        pinballLib.writeMessage("ui:background", new int[] {});
      }
    }

    @Override
    public void onPinch(final int state, float factor) {
      // The zoom factor is sent as fixed point scaled by 4096, so 1.5f becomes 6144. The pinch
      // state goes first in the message.
      final int ifactor = (int) (factor * 4096);
      queueEvent(1, new Runnable() {
        @Override
        public void run() {
          pinballLib.writeMessage("input:zoom", new int[] { state, ifactor });
        }
      });
    }
  }

  /**
   * Throws IOException if the data pack asset can't be opened. AssetManager.openFd works only for
   * assets stored uncompressed, and native code then reads the pack through the descriptor, offset
   * and size.
   */
  public Pinball(Context context, PinballGameConfig config) throws IOException {
    this.context = context;

    settings = new Settings(context);
    localToplist = new LocalToplist(context);
    leaderboard = new Leaderboard(context, config.layout, config.displayName,
        config.toplistCategory, config.toplistName);
    leaderboard.refreshRecentToplist();

    audioSystem = new AudioSystem(context);

    final String DATA_PACK = "pinballdata.mp3";
    AssetFileDescriptor descriptor = context.getAssets().openFd(DATA_PACK);
    final ResourceFile data = new ResourceFile(descriptor);

    // Falls back to v0.0 if the package lookup fails; otherwise a versionName of 1.2 gives v1.2.
    String version = "v0.0";
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0);
      version = "v" + packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }

    pinballLib = PinballLib.createGame(version, audioSystem, gameCallback,
        config.scene, config.gameType, context.getAssets(), data.fd,
        data.offset, data.size, DATA_PACK);

    // The view and the library refer to each other. setView must run before any writeMessage,
    // since those queue events on the view.
    pinballView = new PinballView(pinballLib, context);
    pinballLib.setView(pinballView);

    // Important: KeyEvents and keyboard support
    pinballView.setId(1);
    pinballView.setFocusable(true);
    pinballView.setFocusableInTouchMode(true);
    pinballView.requestFocus();

    pinballView.setCallbackHandler(new NativeGlView.Callback() {
      // Errors are only logged, with the full stack trace, and are not rethrown.
      public void onError(Throwable e) {
        Log.e(TAG, "PinballView error: " + e);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString();
        Log.e("nena ", "Stack: " + sStackTrace);
      }

      public void onInit() {
        // Sends again the network state recorded before the view was ready.
        setNetworkAvailable(initNetworkState);

        // These five channels are the ones onMessage handles.
        pinballLib.observeMessage("ui:menu-state");
        pinballLib.observeMessage("toplist-local");
        pinballLib.observeMessage("ui:sound:volume:effects");
        pinballLib.observeMessage("ui:sound:volume:music");
        pinballLib.observeMessage("ui:sound:muted:music");

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);

        // The toplist-local preference is null if it was never stored. It is parsed into longs by
        // Utils.parseLongArray with 3 as the second argument, then sent to the game with the
        // long[] writeMessage.
        long[] toplist = Utils.parseLongArray(
            prefs.getString("toplist-local", null), 3);
        pinballLib.writeMessage("toplist-local", toplist);

        String[] render_info = pinballView.getRendererName();
        // Uses the second renderer name entry when there is one, and N/A otherwise.
        settings.setRenderer((render_info != null && render_info.length > 1) ? render_info[1]
            : "N/A");
        settings.applySettings(pinballLib);
        pinballLib.simulate(0);
      }
    });
  }

  /**
   * Suspends the native game, then saves the local toplist.
   */
  public void onPause() {
    pinballView.onPause();
    pinballLib.suspend();
    localToplist.storeLocalToplist();
  }

  public void onResume() {
    pinballView.onResume();
    pinballView.resumeTime();
    pinballLib.resume();
  }

  /**
   * Afterwards pinballLib and pinballView are null. onPause, onResume, setNetworkAvailable and,
   * off the title screen, onBackPressed would throw NullPointerException.
   */
  public void onDestroy() {
    pinballView.requestStop();
    pinballLib.releaseInternals();
    pinballLib = null;
    pinballView = null;
  }

  /**
   * Returns false on the title screen so the caller handles Back itself. In any other state the
   * key goes to the game as the string Back, and true is returned.
   */
  public boolean onBackPressed() {
    if (mayExit) {
      return false;
    }
    pinballLib.writeMessage("input:key-down", "Back");
    return true;
  }

  /**
   * The view is checked again inside the posted runnable because onDestroy may clear it before the
   * runnable runs.
   */
  void setKeepScreenOn(boolean newState) {
    if (newState == keepScreenOnState) {
      return;
    }
    keepScreenOnState = newState;
    if (pinballView != null) {
      pinballView.post(new Runnable() {
        @Override
        public void run() {
          if (pinballView != null) {
            pinballView.setKeepScreenOn(newState);
          }
        }
      });
    }
  }

  public void setNetworkAvailable(boolean state) {
    initNetworkState = state;
    // The network state is encoded as 2 when available and 1 when not.
    pinballLib.writeMessage("ui:leader", new int[] { state ? 2 : 1 });
  }

  public void muteMusic(boolean background) {
    if (audioSystem != null) {
      audioSystem.muteMusic(background);
    }
  }
}
