/*
 * Checks that with any-freeze kill turned on the guard kills a frozen process even with no ad
 * window open, writing a report of kind any with an empty windows line and the 2500 ms kill delay.
 */
package com.sylelin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AnyFreezeKillTest {
  @Test
  public void freezeOutsideWindowsIsKilledWhenConfigured() throws Exception {
    // Makes the simulated own pid PID, so wasKilled(PID) in awaitKillReport sees the guard's kill.
    ShadowProcess.setPid(AppLaunch.PID);
    AppLaunch.start();
    AdAnrGuard.configureAnyFreezeKill(true, 2500);
    AppLaunch.showActivity();
    String report = AppLaunch.awaitKillReport();
    assertTrue(report, report.startsWith("generation=1\nkill_kind=any\npid=" + AppLaunch.PID + "\n"));
    assertTrue(report, report.contains("\nwindows=\n"));
    assertTrue(report, report.contains("\nkill_after_ms=2500\n"));
  }
}
