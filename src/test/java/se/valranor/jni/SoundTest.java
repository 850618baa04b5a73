package se.valranor.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import se.valranor.pinball.Host;
import se.valranor.pinball.common.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
  /**
   * Polls every 10 ms and fails once 5 s pass without the condition holding.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      Thread.sleep(10);
    }
  }

  private static SoundResource resource(AudioSystem audio, int handle) {
    // A handle is an index into this vector.
    Vector<SoundResource> resources = ReflectionHelpers.getField(audio, "mResVec");
    return resources.get(handle);
  }

  private static List<ShadowSoundPool.Playback> playbacks(SoundResource sound) {
    SoundPool pool = ReflectionHelpers.getField(sound, "mSoundPool");
    // The shadow records every play call on the pool, together with its volumes.
    return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
  }

  private static MediaPlayer player(SoundResource music) {
    return ReflectionHelpers.getField(music, "mPlayer");
  }

  @Test
  public void soundPoolPlaysAWavFromTheDataPackAtTheGainSetBeforePlay() throws Exception {
    StandInEngine engine = new Host().engine;
    // sound loads and plays the file, so the first playback is hit.wav's own.
    int handle = engine.sound("hit.wav");
    SoundResource hit = resource(engine.audioSystem, handle);
    assertTrue(hit instanceof SoundPoolResource);
    waitFor(() -> playbacks(hit).size() == 1);

    int quiet = engine.audioSystem.load(engine.dataName, "quiet.wav", 0, engine.dataSize);
    engine.audioSystem.setPropertyf(quiet, 2, 0.25f);
    engine.audioSystem.play(quiet);
    // Both sounds share one SoundPool, so quiet's playback is the second one on hit's pool.
    waitFor(() -> playbacks(hit).size() == 2);
    // The gain of 0.25, set before play, becomes the playback's left volume.
    assertEquals(0.25f, playbacks(hit).get(1).leftVolume, 0);
  }

  @Test
  public void onSamsungAudioTrackPlaysTheDecodedWav() throws Exception {
    // The manufacturer is set before Host starts the engine, so AudioTrackResource is chosen
    // instead of SoundPool.
    ShadowBuild.setManufacturer("samsung");
    StandInEngine engine = new Host().engine;
    AudioTrackResource hit = (AudioTrackResource) resource(engine.audioSystem,
        engine.sound("hit.wav"));

    // The frame count is read right after loading, with no wait, so the WAV header has already
    // been parsed.
    assertEquals(2205, hit.buffer.waveInfo.getFrameCnt());
    Vector<SynchedAudioTrack> idle = ReflectionHelpers.getField(hit, "mIdleTrackPool");
    // Played to its end, the track is put back for the next play.
    waitFor(() -> idle.size() == 1);
    // The idle track was used by exactly the one play that engine.sound made.
    assertEquals(1, idle.get(0).mUsedCnt);
  }

  @Test
  public void musicPlaysThroughMediaPlayerUnlessMuted() throws Exception {
    StandInEngine engine = new Host().engine;
    MediaPlayer music = player(resource(engine.audioSystem, engine.sound("music.mp3")));
    waitFor(() -> music.isPlaying());

    // Muting is set before the load and play, so the new track must stay silent.
    engine.audioSystem.muteMusic(true);
    int muted = engine.audioSystem.load(engine.dataName, "muted.mp3", 0, engine.dataSize);
    engine.audioSystem.play(muted);
    // A later effect is loaded and its playback awaited, so the muted play has been handled before
    // isPlaying is read.
    SoundResource after = resource(engine.audioSystem, engine.sound("after.wav"));
    waitFor(() -> playbacks(after).size() == 1);
    assertFalse(player(resource(engine.audioSystem, muted)).isPlaying());
  }

  @Test
  public void badHandlesAreIgnored() {
    AudioSystem audio = new AudioSystem(RuntimeEnvironment.getApplication());
    // An unknown or negative handle returns 0 instead of throwing.
    assertEquals(0, audio.play(3));
    assertEquals(0, audio.stop(-1));
    assertEquals(0, audio.setPropertyf(0, 2, 0.5f));
    // A file that holds no audio gives -1.
    assertEquals(-1, audio.load("pinballdata.mp3", "notes.txt", 0, 10));
    // A failed load after a good one gives no handle, not the good one's.
    assertEquals(0, audio.load("pinballdata.mp3", "hit.wav", 0, 10));
    assertEquals(-1, audio.load("pinballdata.mp3", "notes.txt", 0, 10));
  }

  /** Each load reads the pack through a descriptor of its own, as AudioSystem opens one. */
  private static AudioTrackResource load(AudioTrackResource.Factory factory, String name)
      throws Exception {
    AssetFileDescriptor pack = RuntimeEnvironment.getApplication().getAssets()
        .openFd("pinballdata.mp3");
    return factory.create(name, pack.getFileDescriptor(), pack.getStartOffset(), pack.getLength());
  }

  @Test
  public void trackCountFallsAcrossTheFactorysResources() throws Exception {
    // Both resources come from this one factory, whose syncTrackCount the test reads.
    AudioTrackResource.Factory factory = new AudioTrackResource.Factory(null);
    AudioTrackResource loop = load(factory, "loop.wav");
    // Setting property 0 to 1 turns looping on, so the plays overlap and each one takes a track of
    // its own.
    loop.setPropertyi(0, 1);
    for (int i = 0; i < 17; i++) {
      loop.play();
    }
    Thread.sleep(200);
    loop.stop();
    assertEquals(17, factory.syncTrackCount);

    load(factory, "other.wav").play();
    // Once the loop is stopped, a single play of another resource from the same factory leaves the
    // count at 1, so the stopped tracks no longer count.
    assertEquals(1, factory.syncTrackCount);
  }

  /**
   * Builds a 64-byte little-endian RIFF header. It holds a 16-byte fmt chunk with format,
   * channels, rate, byte rate, block align and bits, then an optional 4-byte LIST chunk, then a
   * data chunk that declares 8 bytes. The rest of the buffer stays zero.
   */
  private static byte[] wav(int format, int channels, int rate, int bits, boolean listChunk) {
    ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(56).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) format).putShort((short) channels).putInt(rate)
        .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8))
        .putShort((short) bits);
    if (listChunk) {
      b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
    }
    return b.put("data".getBytes()).putInt(8).array();
  }

  @Test
  public void wavHeaderRules() throws Exception {
    // Each row changes one field from the accepted case 1, 1, 22050, 16: format 2, 3 channels,
    // 8000 Hz or 8 bits.
    int[][] refused = { { 2, 1, 22050, 16 }, { 1, 3, 22050, 16 }, { 1, 1, 8000, 16 },
        { 1, 1, 22050, 8 } };
    for (int[] r : refused) {
      try {
        AudioTrackResource.readHeader(new ByteArrayInputStream(wav(r[0], r[1], r[2], r[3], false)));
        fail("accepted " + r[0] + " " + r[1] + " " + r[2] + " " + r[3]);
      } catch (AudioTrackResource.DecoderException expected) {
      }
    }
    // A stereo 16-bit frame is 4 bytes, so the 8 declared data bytes hold 2 frames. The LIST chunk
    // before the data chunk is skipped.
    AudioTrackResource.WaveInfo info = AudioTrackResource.readHeader(
        new ByteArrayInputStream(wav(1, 2, 44100, 16, true)));
    assertEquals(8, info.getDataSize());
    assertEquals(2, info.getFrameCnt());
  }

  @Test
  public void drawStringPacksTheSizeOfItsLinesClampedToTheLimits() {
    StandInEngine engine = new Host().engine;
    Paint paint = new Paint();
    paint.setTypeface(Typeface.MONOSPACE);
    paint.setTextSize(24);
    // The width is that of the longer line, rounded up.
    long width = (long) Math.ceil(paint.measureText("Robobot!"));
    // There are two lines, each the font's full ascent-to-descent height rounded up.
    long height = 2 * (long) Math.ceil(paint.descent() - paint.ascent());

    // The result packs the width into the high 32 bits and the height into the low 32 bits.
    assertEquals((width << 32) | height, engine.text("Hi\nRobobot!"));
    // The last two arguments, 10 and 12, cap both halves, so the larger natural size of the text
    // shrinks to exactly 10 by 12.
    assertEquals((10L << 32) | 12, DrawString.drawStringToTexture(GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE, "Hi\nRobobot!", "", 24, 0xffffffff, 1, 0, 0, 10, 12));
    // An empty line has no width, and line breaks alone no lines.
    assertEquals(height / 2, engine.text(""));
    assertEquals(0, engine.text("\n\n"));
  }
}
