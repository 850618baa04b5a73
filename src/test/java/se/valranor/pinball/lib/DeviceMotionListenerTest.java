package se.valranor.pinball.lib;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.valranor.pinball.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceMotionListenerTest {
  private Host host;

  private List<String> nudges() {
    // Settles first so that sensor work posted to the main looper is done. received is read, not
    // taken, so the counts are cumulative.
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
    host.accelerate(0);
    host.accelerate(-2);
    host.accelerate(-2);
    host.accelerate(0);
    host.accelerate(0);
    assertEquals(0, nudges().size());

    // Waits out the 300 ms the pull started.
    Thread.sleep(350);
    host.accelerate(8);
    // A reading that is still rising is not sent. The nudge goes out on the next reading, when the
    // value has stopped rising.
    assertEquals(0, nudges().size());
    host.accelerate(8);
    List<String> first = nudges();
    assertEquals(1, first.size());
    assertEquals("nudge 0.0", first.get(0).substring(0, 9));

    host.accelerate(10);
    host.accelerate(10);
    // This second peak comes within 300 ms of the first, so it is not sent.
    assertEquals(1, nudges().size());
    Thread.sleep(350);
    host.accelerate(18);
    host.accelerate(18);
    assertEquals(2, nudges().size());
  }
}
