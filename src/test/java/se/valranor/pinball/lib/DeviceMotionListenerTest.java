package se.valranor.pinball.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import se.valranor.pinball.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceMotionListenerTest {
  private Host host;

  /** The accelerometer reads y g along the screen, a few milliseconds after the last reading. */
  private void accelerate(float y) throws InterruptedException {
    Thread.sleep(5);
    SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
        sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        new float[] { 0, y * SensorManager.GRAVITY_EARTH, 0 }).build());
  }

  private List<String> nudges() {
    host.settle();
    List<String> nudges = new ArrayList<String>();
    for (String line : host.engine.received) {
      if (line.startsWith("nudge")) {
        nudges.add(line);
      }
    }
    return nudges;
  }

  @Test
  public void aSharpPushNudgesAtItsPeakAtMostOncePer300ms() throws Exception {
    host = new Host();
    // A pull peaks the other way: not sent, but it starts 300 ms in which no nudge is sent.
    accelerate(0);
    accelerate(-2);
    accelerate(-2);
    accelerate(0);
    accelerate(0);
    assertEquals(0, nudges().size());

    Thread.sleep(350);
    accelerate(8);
    assertEquals(0, nudges().size());
    accelerate(8);
    List<String> first = nudges();
    assertEquals(1, first.size());
    assertEquals("nudge 0.0", first.get(0).substring(0, 9));

    accelerate(10);
    accelerate(10);
    assertEquals(1, nudges().size());
    Thread.sleep(350);
    accelerate(18);
    accelerate(18);
    assertEquals(2, nudges().size());
  }
}
