/*
 * Checks that starting a Host creates the game, subscribes it to its channels, sends the stored
 * settings and starts drawing frames.
 */
package se.valranor.pinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.valranor.pinball.common.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startCreatesTheGameAndInitialisesItOnTheGlSurface() {
    Host host = new Host();
    StandInEngine engine = host.engine;

    // The scene and game type come from the configuration the activity set up.
    assertEquals("Robobot", engine.scene);
    assertEquals("full", engine.gameType);
    // The channels the engine observes, in this order.
    assertEquals(Arrays.asList("ui:menu-state", "toplist-local", "ui:sound:volume:effects",
        "ui:sound:volume:music", "ui:sound:muted:music"), engine.observed);
    // These are level 2's four config rows, the fps meter off, the default volumes and mute, and,
    // with nothing saved, a local toplist of three zeros.
    assertTrue(engine.received.containsAll(Arrays.asList("cfg:set [0, 2]", "cfg:set [1, 1]",
        "cfg:set [2, 1]", "cfg:set [3, 2]", "cfg:fps-meter [0]", "ui:sound:volume:effects [0.9]",
        "ui:sound:volume:music [0.9]", "ui:sound:muted:music [0]", "toplist-local [0, 0, 0]")));
    // At least one frame has run, so the GL thread is up.
    assertTrue(engine.frames > 0);
    assertEquals(host.view, host.activity.findViewById(1));
  }

  @Test
  public void configComesFromThePackageName() throws Exception {
    PinballGameConfig config = new PinballGameConfig();
    new Host().activity.setupPinballConfig(config);

    assertEquals("Robobot", config.displayName);
    assertEquals("robobot", config.toplistCategory);
    assertEquals("android", config.toplistName);
    assertEquals("Robobot", config.scene);
    assertEquals("full", config.gameType);
  }
}
