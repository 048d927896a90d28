/*
 * Checks that setPersistentlyOff only writes or deletes the guard_off marker without stopping the
 * running guard. It also checks that shutdown stops the kill that an open window and a frozen UI
 * thread would otherwise cause.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SwitchingTest {
  @Test
  public void offMarkerIsWrittenAndRemovedAndShutdownStopsTheKill() throws Exception {
    ShadowProcess.setPid(AppLaunch.PID);
    AppLaunch.start();
    AdAnrGuard.setPersistentlyOff(true);
    assertTrue(AppLaunch.file("guard_off").exists());
    AdAnrGuard.setPersistentlyOff(false);
    assertFalse(AppLaunch.file("guard_off").exists());
    assertTrue(AdAnrGuard.isStarted());

    AdAnrGuard.configure(true, 2500, 0, 1);
    AdAnrGuard.begin("rewarded", 1_800_000, false);
    AdAnrGuard.shutdown();
    AppLaunch.showActivity();
    // Half a second of real time gives the watcher a chance to act if it were still running.
    Thread.sleep(500);
    assertFalse(ShadowProcess.wasKilled(AppLaunch.PID));
    // After shutdown the guard reports itself switched off and begin returns 0.
    assertTrue(AdAnrGuard.isSwitchedOff());
    assertEquals(0, AdAnrGuard.begin("rewarded", 60_000, false));
  }
}
