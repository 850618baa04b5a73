/*
 * Forwards each NativeApp call to a native method and passes it the stored instance pointer. Each
 * call holds nativeLock, so calls from the GL thread and from any other thread never reach the
 * engine at the same time. releaseInternals frees the instance and zeroes the pointer under the
 * same lock.
 */
package se.valranor.jni;

/**
 * Base of the JNI wrappers around one native engine instance. Every call into the engine holds
 * nativeLock and passes the instance pointer.
 */
public class NativeLib implements NativeApp {
  /**
   * Protected so that subclasses can put their own native calls under the same lock.
   */
  protected final Object nativeLock = new Object();

  private long instancePtr;

  public NativeLib(long instancePtr) {
    this.instancePtr = instancePtr;
  }

  public long getNativeInstancePointer() {
    return instancePtr;
  }

  /** Frees the native instance. No call may reach the engine afterwards. */
  public void releaseInternals() {
    synchronized (nativeLock) {
      release(instancePtr);
      // A call that was waiting on the lock now passes 0, never the freed pointer.
      instancePtr = 0;
    }
  }

  public void surfaceCreated() {
    synchronized (nativeLock) {
      surfaceCreated(instancePtr);
    }
  }

  public void surfaceChanged(int width, int height) {
    synchronized (nativeLock) {
      surfaceChanged(instancePtr, width, height);
    }
  }

  public void simulate(int millis) {
    synchronized (nativeLock) {
      simulate(instancePtr, millis);
    }
  }

  public void render() {
    synchronized (nativeLock) {
      render(instancePtr);
    }
  }

  public void touch(int action, int pointerId, float x, float y) {
    synchronized (nativeLock) {
      touch(instancePtr, action, pointerId, x, y);
    }
  }

  public void key(int action, int keyCode) {
    synchronized (nativeLock) {
      key(instancePtr, action, keyCode);
    }
  }

  private native void release(long instance);

  private native void surfaceCreated(long instance);

  private native void surfaceChanged(long instance, int width, int height);

  private native void simulate(long instance, int millis);

  private native void render(long instance);

  private native void touch(long instance, int action, int pointerId, float x, float y);

  private native void key(long instance, int action, int keyCode);
}
