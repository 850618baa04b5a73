/*
 * Controls one loaded sound: play, stop, pause and property setters that each return an int, plus
 * cloneSound for another handle to the same sample.
 */
package se.valranor.jni;

/**
 * One sound that AudioSystem loaded and hands out by index. Property 0 is looping (1 on, 0 off),
 * 1 the start offset, 2 the gain and 3 the pitch.
 */
public interface SoundResource {
  public int play();

  public int stop();

  public int pause();

  public int setPropertyi(int property, int value);

  public int setPropertyf(int property, float value);

  /** A new handle to the same sample, or null when the resource can't be shared. */
  public SoundResource cloneSound();
}
