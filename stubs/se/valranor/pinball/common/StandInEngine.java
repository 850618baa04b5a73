/*
 * Engines sit in a static map under handles counted up from 1, and of gives null for any handle
 * that create did not return. AudioSystem and DrawString are touched only when sound or text is
 * called.
 */
package se.valranor.pinball.common;

import android.opengl.GLES20;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.DrawString;

/**
 * STAND-IN for the native pinball engine (library nena_jni), which is not here and is not
 * rebuilt. ShadowPinballLib and ShadowNativeLib route the JNI calls of PinballLib and NativeLib to
 * one of these per createGame. It records what the app sends it and raises engine events on
 * request, through the same callback, AudioSystem and DrawString that the real engine uses.
 */
public class StandInEngine {
  private static final Map<Long, StandInEngine> instances = new HashMap<Long, StandInEngine>();
  private static long nextPointer = 1;
  /** The engine that createGame made last. */
  public static StandInEngine latest;

  public final String scene;
  public final String gameType;
  public final AudioSystem audioSystem;
  public final FileDescriptor data;
  public final long dataOffset;
  public final long dataSize;
  public final String dataName;
  private final PinballLib.GameCallback callback;

  /** Channels the app observes, in order. */
  public final List<String> observed = Collections.synchronizedList(new ArrayList<String>());
  /** The last value written to each channel, as Arrays.toString gives it. */
  public final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());
  /** Everything received, one line each. */
  public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
  private int reported = 0;

  public volatile int frames = 0;
  public volatile boolean suspended = false;
  public volatile boolean released = false;

  StandInEngine(String scene, String gameType, AudioSystem audioSystem,
      PinballLib.GameCallback callback, FileDescriptor data, long dataOffset, long dataSize,
      String dataName) {
    this.scene = scene;
    this.gameType = gameType;
    this.audioSystem = audioSystem;
    this.callback = callback;
    this.data = data;
    this.dataOffset = dataOffset;
    this.dataSize = dataSize;
    this.dataName = dataName;
  }

  static synchronized long create(StandInEngine engine) {
    long pointer = nextPointer++;
    instances.put(pointer, engine);
    latest = engine;
    return pointer;
  }

  static synchronized StandInEngine of(long pointer) {
    return instances.get(pointer);
  }

  void receive(String line) {
    received.add(line);
  }

  void write(String channel, String value) {
    values.put(channel, value);
    receive(channel + " " + value);
  }

  /** What was received since the last call. */
  public List<String> takeReceived() {
    synchronized (received) {
      List<String> news = new ArrayList<String>(received.subList(reported, received.size()));
      reported = received.size();
      return news;
    }
  }

  // Engine events

  public void showSettings() {
    callback.showSettings();
  }

  public void showHighScoreList() {
    callback.showHighScoreList();
  }

  public void reportScore(long score) {
    callback.reportScore(score);
  }

  public void requestRankForScore(long score, String channel) {
    callback.requestRankForScore(score, channel);
  }

  public void launchMarket(String url) {
    callback.launchMarket(url);
  }

  public void openUrl(String url) {
    callback.openUrl(url);
  }

  /** Like the engine, it sends only what the app observes. */
  public void message(String channel, int[] value) {
    if (observed.contains(channel)) {
      callback.onMessage(channel, value);
    }
  }

  /**
   * Loads name from the data pack and plays it; gives AudioSystem's handle. The offset is within
   * the pack, and the placeholder pack is one sound, so it is 0.
   */
  public int sound(String name) {
    int handle = audioSystem.load(dataName, name, 0, dataSize);
    audioSystem.play(handle);
    return handle;
  }

  /** Draws text into the bound texture; gives the packed width and height. */
  public long text(String text) {
    return DrawString.drawStringToTexture(GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, text, "", 24,
        0xffffffff, 0, 0, 0, 512, 256);
  }
}
