/*
 * Loads the native OpenSL player library once at class initialization and records whether it
 * linked, so callers check isAvailable before calling create_opensl.
 */
package se.valranor.jni;

import android.content.res.AssetManager;

class AudioSystemOpenSL {
    private static boolean available = false;

    static {
      try {
        System.loadLibrary("audio_opensl_player");
        available = true;
      } catch (UnsatisfiedLinkError e) {
        // Do nothing.
      }
    }

    static native long create_opensl(AssetManager assMan);

	public static boolean isAvailable()	{ return available; }
  }
