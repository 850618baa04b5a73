package se.valranor.pinball.common;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import se.valranor.jni.NativeLib;

/**
 * STAND-IN for the JNI side of NativeLib in the native engine (nena_jni): surface, frame and input
 * calls go to the StandInEngine of the instance pointer. It renders nothing.
 */
@Implements(NativeLib.class)
public class ShadowNativeLib {
  @Implementation
  protected void release(long instance) {
    StandInEngine engine = StandInEngine.of(instance);
    engine.released = true;
    engine.receive("release");
  }

  @Implementation
  protected void surfaceCreated(long instance) {
    StandInEngine.of(instance).receive("surface created");
  }

  @Implementation
  protected void surfaceChanged(long instance, int width, int height) {
    StandInEngine.of(instance).receive("surface " + width + "x" + height);
  }

  @Implementation
  protected void simulate(long instance, int millis) {
    StandInEngine.of(instance).frames++;
  }

  @Implementation
  protected void render(long instance) {
  }

  @Implementation
  protected void touch(long instance, int action, int pointerId, float x, float y) {
    StandInEngine.of(instance).receive("touch " + action + " " + pointerId + " " + x + " " + y);
  }

  @Implementation
  protected void key(long instance, int action, int keyCode) {
    StandInEngine.of(instance).receive("key " + action + " " + keyCode);
  }
}
