/*
 * Declares the engine calls a host view makes: surface setup, then for each frame a simulate
 * followed by a render, with touches and keys arriving between frames.
 */
package se.valranor.jni;

/**
 * The calls a NativeGlView makes into the native engine. The surface and frame calls run on the GL
 * thread; input is queued to it.
 */
public interface NativeApp {
  /** The GL surface was created; GL resources are made anew. */
  public void surfaceCreated();

  /**
   * The surface's new size in pixels. It follows surfaceCreated and may come again on a resize.
   */
  public void surfaceChanged(int width, int height);

  /** Steps the game by millis milliseconds. */
  public void simulate(int millis);

  /** Draws the current frame. */
  public void render();

  /** A touch of one pointer: action is a MotionEvent action (down, up, move or cancel). */
  public void touch(int action, int pointerId, float x, float y);

  /** A key: action is KeyEvent.ACTION_DOWN or ACTION_UP. */
  public void key(int action, int keyCode);
}
