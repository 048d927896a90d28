/*
 * Checks that a UI-thread freeze starting while an ad window is open makes the guard kill the
 * process. It also checks the report left behind, which names the generation, kind, pid, open
 * windows, kill delay and UI thread stack.
 */
package com.sylelin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AdFreezeKillTest {
  @Test
  public void freezeThatBeganInAWindowIsReportedAndKilled() throws Exception {
    ShadowProcess.setPid(AppLaunch.PID);
    AppLaunch.start();
    AdAnrGuard.configure(true, 2500, 0, 1);
    // The window is begun before the activity shows, so the freeze that showActivity starts begins
    // inside it.
    AdAnrGuard.begin("rewarded", 1_800_000, false);
    AppLaunch.showActivity();
    String report = AppLaunch.awaitKillReport();
    assertTrue(report, report.startsWith("generation=1\nkill_kind=ad\npid=" + AppLaunch.PID + "\n"));
    assertTrue(report, report.contains("\nwindows=rewarded\n"));
    assertTrue(report, report.contains("\nkill_after_ms=2500\n"));
    assertTrue(report, report.contains("\nui_thread_stack:\n"));
  }
}
