/*
 * Drives a NativeApp from a GLES 2 GLSurfaceView that is its own renderer. Each frame measures the
 * time since the last one, steps the engine by that time and renders, all under frameLock so that
 * requestStop can end the frames before the engine is released. Touches and keys are read on the
 * UI thread and queued as tasks to the GL thread. Every touch is first fed to a pinch detector
 * that reports through onPinch. The first onSurfaceChanged fires the callback's onInit once.
 */
package se.valranor.jni;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLES 2 surface that runs a NativeApp: the surface calls and the frames run on the GL thread,
 * touches and keys are queued to it, and a two-finger pinch is reported through onPinch.
 */
public class NativeGlView extends GLSurfaceView implements GLSurfaceView.Renderer {
  public interface Callback {
    /** Something thrown in a frame. */
    public void onError(Throwable e);

    /** Runs once, on the GL thread, when the first surface is set up. */
    public void onInit();
  }

  private final NativeApp app;
  private Callback callback;
  /**
   * onSurfaceChanged runs again on each resize or surface rebuild, and this flag keeps onInit to
   * the first one.
   */
  private boolean initDone = false;

  /** Held through each frame, so requestStop returns only once no frame runs. */
  private final Object frameLock = new Object();
  /**
   * Read and written only under frameLock. Once it is true, every later frame returns at once.
   */
  private boolean stopped = false;
  /**
   * Written on the GL thread each frame and by resumeTime, which any thread may call.
   */
  private volatile long lastFrameTime;

  private String[] rendererName;

  private final ScaleGestureDetector pinchDetector;
  /**
   * The span when the pinch began. Every later factor is divided by it.
   */
  private float pinchStartSpan;

  public NativeGlView(NativeApp app, Context context) {
    super(context);
    this.app = app;
    // The client version must be set before setRenderer, which starts the GL thread.
    setEGLContextClientVersion(2);
    setRenderer(this);

    pinchDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch always starts at factor 1.0, whatever the distance between the fingers.
            pinchStartSpan = detector.getCurrentSpan();
            onPinch(0, 1.0f);
            return true;
          }

          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            // Fingers at twice the starting distance give 2.0, and at half the distance give 0.5.
            onPinch(1, detector.getCurrentSpan() / pinchStartSpan);
            return false;
          }

          @Override
          public void onScaleEnd(ScaleGestureDetector detector) {
            onPinch(2, detector.getCurrentSpan() / pinchStartSpan);
          }
        });
    // Only a pinch of two fingers, not the one-finger double-tap drag.
    pinchDetector.setQuickScaleEnabled(false);
  }

  public void setCallbackHandler(Callback callback) {
    this.callback = callback;
  }

  /**
   * Runs task on the GL thread. Tasks of every kind run in the order they were queued.
   */
  public void queueEvent(int kind, Runnable task) {
    // Goes to GLSurfaceView's single event queue, so touches and keys reach the engine in the
    // order they arrived.
    queueEvent(task);
  }

  /** GL's vendor, renderer and version, read when the surface was created; null before. */
  public String[] getRendererName() {
    return rendererName;
  }

  /** The next frame steps the game from now, not from the last frame before a pause. */
  public void resumeTime() {
    // Also called from onSurfaceChanged, so the first frame after a new surface steps by about
    // zero milliseconds.
    lastFrameTime = SystemClock.uptimeMillis();
  }

  /** Ends the frames, so the engine can be released. */
  public void requestStop() {
    // Taking the lock waits for any frame in progress to finish. After this, onDrawFrame returns
    // before it touches the engine, so releaseInternals can follow.
    synchronized (frameLock) {
      stopped = true;
    }
  }

  /**
   * A two-finger pinch: state 0 when it begins, 1 as it changes and 2 when it ends. factor is the
   * fingers' distance relative to that at the start.
   */
  public void onPinch(int state, float factor) {
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // glGetString needs a current context, which exists only here on the GL thread.
    rendererName = new String[] { GLES20.glGetString(GLES20.GL_VENDOR),
        GLES20.glGetString(GLES20.GL_RENDERER), GLES20.glGetString(GLES20.GL_VERSION) };
    app.surfaceCreated();
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    app.surfaceChanged(width, height);
    // Resets the frame clock so that the time spent without a surface is not simulated.
    resumeTime();
    if (!initDone) {
      initDone = true;
      callback.onInit();
    }
  }

  public void onDrawFrame(GL10 gl) {
    // The lock spans both simulate and render, so requestStop cannot return between them.
    synchronized (frameLock) {
      if (stopped) {
        return;
      }
      long now = SystemClock.uptimeMillis();
      // With the last frame at 1000 and now at 1016, the engine steps 16 ms. The uptime clock is
      // monotonic, so it never jumps when the wall clock is changed.
      int millis = (int) (now - lastFrameTime);
      lastFrameTime = now;
      try {
        app.simulate(millis);
        app.render();
      } catch (Throwable e) {
        // A throwable from either call goes to the callback instead of ending the GL thread, and
        // the next frame still runs.
        callback.onError(e);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector sees every event, including the ones also passed on as touches, so a pinch also
    // reaches the engine as two moving pointers.
    pinchDetector.onTouchEvent(event);
    int action = event.getActionMasked();
    // The engine knows only down, up, move and cancel. A second finger's down or up is reported as
    // a plain down or up for that pointer.
    if (action == MotionEvent.ACTION_POINTER_DOWN) {
      action = MotionEvent.ACTION_DOWN;
    } else if (action == MotionEvent.ACTION_POINTER_UP) {
      action = MotionEvent.ACTION_UP;
    }
    // A move or cancel concerns every pointer, a down or up only the one that changed.
    boolean allPointers = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL;
    for (int i = 0; i < event.getPointerCount(); i++) {
      // For a second finger going down, the action index is 1 and only that pointer is sent. A
      // move sends the position of every pointer.
      if (allPointers || i == event.getActionIndex()) {
        // The values are copied into finals here because the task runs later, on the GL thread,
        // after this event has been handled.
        final int a = action;
        final int id = event.getPointerId(i);
        final float x = event.getX(i);
        final float y = event.getY(i);
        queueEvent(1, new Runnable() {
          public void run() {
            app.touch(a, id, x, y);
          }
        });
      }
    }
    // Always consumes the event, so the later events of the gesture keep coming to this view.
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    sendKey(KeyEvent.ACTION_DOWN, keyCode);
    // The super result is returned, so the key also goes on to the activity.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    sendKey(KeyEvent.ACTION_UP, keyCode);
    return super.onKeyUp(keyCode, event);
  }

  /** Back is left to the activity; other keys also go on to it, so volume keys still work. */
  private void sendKey(final int action, final int keyCode) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return;
    }
    queueEvent(1, new Runnable() {
      public void run() {
        app.key(action, keyCode);
      }
    });
  }
}
