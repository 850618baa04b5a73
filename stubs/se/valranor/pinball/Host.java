package se.valranor.pinball;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import se.valranor.jni.NativeGlView;
import se.valranor.pinball.common.StandInEngine;
import se.valranor.pinball.robobot.R;

/**
 * STAND-IN for the device's part around the app under Robolectric: it starts PinballRobobot, plays
 * the GL thread's part (a surface is created and changed, frames are drawn) and waits until the
 * main looper, the GL thread's queue and the background tasks are all done. The device has an
 * accelerometer, and MediaPlayer is told each source's length, as a device would know it.
 */
public class Host {
  /** Runs AsyncTask work and counts what still runs. */
  private static class Tasks implements Executor {
    final ExecutorService pool = Executors.newCachedThreadPool();
    final AtomicInteger running = new AtomicInteger();

    public void execute(final Runnable task) {
      running.incrementAndGet();
      pool.execute(new Runnable() {
        public void run() {
          try {
            task.run();
          } finally {
            running.decrementAndGet();
          }
        }
      });
    }
  }

  public final ActivityController<PinballRobobot> controller;
  public final PinballRobobot activity;
  public final NativeGlView view;
  public final StandInEngine engine;
  private final Tasks tasks = new Tasks();

  public Host() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    controller = Robolectric.buildActivity(PinballRobobot.class).setup();
    activity = controller.get();
    view = activity.pinball.pinballView;
    engine = StandInEngine.latest;
    // These are called here on the test thread with null arguments, where a GL thread would pass
    // its own GL and config objects.
    view.onSurfaceCreated(null, null);
    view.onSurfaceChanged(null, 800, 480);
    frame();
  }

  /** One frame, as the GL thread draws it, then everything it started is done. */
  public void frame() {
    view.onDrawFrame(null);
    settle();
  }

  /** Waits, up to 10 s, until the main looper, the GL queue and the background tasks are idle. */
  public void settle() {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      drainGlQueue();
      if (tasks.running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** Fingers on the view: a MotionEvent action and the x, y of pointers 0, 1, ... */
  public void touch(int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Every event has downTime and eventTime 0, unlike a device, where both are uptime
    // milliseconds that grow from event to event.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /** The accelerometer reads y g along the screen, a few milliseconds after its last reading. */
  public void accelerate(float y) throws InterruptedException {
    Thread.sleep(5);
    SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
        sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        new float[] { 0, y * SensorManager.GRAVITY_EARTH, 0 }).build());
  }

  /** A toplist row's rank, name and score; a highlighted row ends with " *". */
  public static String toplistRow(View row) {
    TextView name = row.findViewById(R.id.leaderboard_item_name);
    TextView probe = new TextView(row.getContext());
    probe.setTextAppearance(R.style.Leaderboard_Item_Highlighted);
    return ((TextView) row.findViewById(R.id.leaderboard_item_rank)).getText() + " " + name.getText()
        + " " + ((TextView) row.findViewById(R.id.leaderboard_item_score)).getText().toString().trim()
        + (name.getCurrentTextColor() == probe.getCurrentTextColor() ? " *" : "");
  }

  private void drainGlQueue() {
    final CountDownLatch done = new CountDownLatch(1);
    view.queueEvent(new Runnable() {
      public void run() {
        done.countDown();
      }
    });
    try {
      // The GL thread is gone once the view is detached; then nothing is queued.
      done.await(200, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
