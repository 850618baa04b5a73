/*
 * Forwards each native call to the StandInEngine named by its instance handle, which records it as
 * text instead of running native code.
 */
package se.valranor.pinball.common;

import android.content.res.AssetManager;

import java.io.FileDescriptor;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import se.valranor.jni.AudioSystem;

/**
 * STAND-IN for the JNI side of PinballLib in the native engine (nena_jni): it skips loading the
 * library and hands each call to the StandInEngine of the instance pointer.
 */
@Implements(PinballLib.class)
public class ShadowPinballLib extends ShadowNativeLib {
  /**
   * Robolectric runs this in place of PinballLib's static initializer, so none of that setup runs.
   */
  @Implementation
  protected static void __staticInitializer__() {
  }

  @Implementation
  protected static PinballLib createGame(String version, AudioSystem audioSystem,
      PinballLib.GameCallback callback, String scene, String game_type, AssetManager assets,
      FileDescriptor data, long offset, long data_size, String data_name) {
    return new PinballLib(StandInEngine.create(new StandInEngine(scene, game_type, audioSystem,
        callback, data, offset, data_size, data_name)));
  }

  @Implementation
  protected void writeMessageInts(long instance, String channel, int[] msg) {
    StandInEngine.of(instance).write(channel, Arrays.toString(msg));
  }

  @Implementation
  protected void writeMessageLongs(long instance, String channel, long[] msg) {
    StandInEngine.of(instance).write(channel, Arrays.toString(msg));
  }

  @Implementation
  protected void writeMessageFloats(long instance, String channel, float[] msg) {
    StandInEngine.of(instance).write(channel, Arrays.toString(msg));
  }

  @Implementation
  protected void observeMessage(long instance, String channel) {
    StandInEngine engine = StandInEngine.of(instance);
    engine.observed.add(channel);
    engine.receive("observe " + channel);
  }

  @Implementation
  protected void nudge(long instance, float accX, float accY) {
    StandInEngine.of(instance).receive("nudge " + accX + " " + accY);
  }

  @Implementation
  protected void suspend(long instance) {
    StandInEngine engine = StandInEngine.of(instance);
    engine.suspended = true;
    engine.receive("suspend");
  }

  @Implementation
  protected void resume(long instance) {
    StandInEngine engine = StandInEngine.of(instance);
    engine.suspended = false;
    engine.receive("resume");
  }
}
