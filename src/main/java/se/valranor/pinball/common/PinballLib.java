/*
 * Java side of the native pinball game. Each native call is made with the native instance pointer
 * while holding nativeLock. Most methods wrap the call in a Runnable queued on the attached view
 * with queueEvent(1, ...), so it runs later on the view's queue rather than on the caller's
 * thread. suspend, resume and the long and float writeMessage overloads call native code directly.
 * setView must be called before any queued method. The static initializer loads the nena_jni
 * library, and createGame builds the instance.
 */
package se.valranor.pinball.common;

import android.content.res.AssetManager;

import java.io.FileDescriptor;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.NativeLib;

/**
 * JNI interface for PinballLib
 * 
 */
public class PinballLib extends NativeLib {
  /**
   * The runnable holds the array reference and reads it only when the event runs, so callers must
   * not change the array after this call.
   */
  public void writeMessage(final String channel, final int[] value) {
    view.queueEvent(1, new Runnable() {
      @Override
      public void run() {
        synchronized (nativeLock) {
          writeMessageInts(getNativeInstancePointer(), channel, value);
        }
      }
    });
  }

  /**
   * Unlike the int version, the native write runs at once on the calling thread, waiting for
   * nativeLock. Pinball's onInit sends the stored toplist this way.
   */
  public void writeMessage(String channel, long[] value) {
    view.queueEvent(1, new Runnable() {
      @Override
      public void run() {
        synchronized (nativeLock) {
        }
      }
    });
    synchronized (nativeLock) {
      writeMessageLongs(getNativeInstancePointer(), channel, value);
    }
  }

  /**
   * Like the long overload, the native write happens on the calling thread under nativeLock.
   */
  public void writeMessage(String channel, float[] value) {
    view.queueEvent(1, new Runnable() {
      @Override
      public void run() {
        synchronized (nativeLock) {
        }
      }
    });
    synchronized (nativeLock) {
      writeMessageFloats(getNativeInstancePointer(), channel, value);
    }
  }

  /**
   * Sends the string as one int per UTF-16 char, so "Back" becomes {66,97,99,107}. Pinball's
   * ui:menu-state handler does the reverse.
   */
  public void writeMessage(final String channel, final String msg) {
    final int strv[] = new int[msg.length()];
    for (int i = 0; i < strv.length; ++i) {
      strv[i] = msg.charAt(i);
    }
    writeMessage(channel, strv);
  }

  /**
   * Pinball observes its channels this way in onInit and handles them in GameCallback.onMessage.
   */
  public void observeMessage(final String channel) {
    view.queueEvent(1, new Runnable() {
      @Override
      public void run() {
        synchronized (nativeLock) {
          observeMessage(getNativeInstancePointer(), channel);
        }
      }
    });
  }

  /**
   * Updates target orientation angle. Relative to gravitation.
   * 
   * @param angle
   */
  public void updateOrientationTarget(final float angle) {
    view.queueEvent(1, new Runnable() {
      @Override
      public void run() {
        synchronized (nativeLock) {
          updateOrientationTarget(getNativeInstancePointer(), angle);
        }
      }
    });
  }

  /**
   * Updates target orientation using a vector. Relative to gravitation.
   */
  public void updateOrientationVector(final float x, final float y, final float z) {
    view.queueEvent(1, new Runnable() {
      @Override
      public void run() {
        synchronized (nativeLock) {
          updateOrientationVector(getNativeInstancePointer(), x, y, z);
        }
      }
    });
  }

  /**
   * Runs synchronously, so in Pinball.onPause the game is suspended before the local toplist is
   * stored.
   */
  public void suspend() {
    synchronized (nativeLock) {
      suspend(getNativeInstancePointer());
    }
  }

  public void resume() {
    synchronized (nativeLock) {
      resume(getNativeInstancePointer());
    }
  }

  public void nudge(final float accX, final float accY) {
    view.queueEvent(1, new Runnable() {
      @Override
      public void run() {
        synchronized (nativeLock) {
          nudge(getNativeInstancePointer(), accX, accY);
        }
      }
    });
  }

  /**
   * Each native entry point takes the pointer from getNativeInstancePointer as its first argument.
   */
  private native void writeMessageInts(long instance, String channel, int[] msg);

  private native void writeMessageLongs(long instance, String channel,
      long[] msg);

  private native void writeMessageFloats(long instance, String channel,
      float[] msg);

  private native void observeMessage(long instance, String channel);

  private native void updateOrientationTarget(long instance, float angle);

  private native void updateOrientationVector(long instance, float x, float y,
      float z);

  private native void nudge(long instance, float accX, float accY);

  private native void suspend(long instance);

  private native void resume(long instance);

  /** Create native PinballLib */
  public static native PinballLib createGame(String version,
      AudioSystem audioSystem, GameCallback callback, String scene,
      String game_type, AssetManager assets, FileDescriptor data, long offset,
      long data_size, String data_name);

  /** Write message to the native log */
  public static native void logMsg(String str);

  /**
   * Pinball GameCallback
   * 
   * Callback handler for messages coming <B>from the native game instance</B>.
   * 
   */
  interface GameCallback {
    /** Open settings dialog */
    public void showSettings();

    /** Open hi score list dialog */
    public void showHighScoreList();

    /** Register incoming messages */
    public void onMessage(String channel, int[] data);

    /** Open market link */
    public void launchMarket(String directLink);

    /** Open web link */
    public void openUrl(String url);

    /** Request rank for a given score */
    public void requestRankForScore(long score, String responseChannel);

    /** Report score */
    public void reportScore(long score);
  }

  /**
   * Set by Pinball right after createGame. Until then it is null, and the queued methods would
   * throw.
   */
  private NativeGlView view;

  public void setView(NativeGlView view) {
    this.view = view;
  }

  public PinballLib(long instancePtr) {
    super(instancePtr);
  }

  static {
    // Loads the native library when the class is first initialised, before any native method here
    // can run.
    System.loadLibrary("nena_jni");
  }
}
