/*
 * Checks the launch after an any-freeze kill: the guard pauses any-freeze kills for that launch
 * and still hands out the report but does not count it. A later freeze is only logged, leaving the
 * process alive and kill_count.txt unwritten.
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
public class AnyFreezePausedTest {
  @Test
  public void launchAfterAnAnyFreezeKillIsPausedAndDoesNotCountIt() throws Exception {
    ShadowProcess.setPid(AppLaunch.PID);
    // kill_pending.txt from the previous launch holds a report of kind any, with no exit record
    // for the pid.
    AppLaunch.lay("kill_pending.txt", AppLaunch.report("any", 1));
    AppLaunch.start();
    assertTrue(AdAnrGuard.isAnyFreezeKillPaused());
    assertTrue(AdAnrGuard.takeNewKillReport().contains("\nkill_kind=any\n"));
    assertEquals(0, AdAnrGuard.getKillCount());
    // The pause is kept as the any_freeze_pause file while the pending report is removed.
    AppLaunch.awaitFile("any_freeze_pause", true);
    AppLaunch.awaitFile("kill_pending.txt", false);

    AdAnrGuard.configureAnyFreezeKill(true, 2500);
    AppLaunch.showActivity();
    // The freeze that follows removes the pause file and is logged rather than killed; the clock
    // then runs 10000 ms with no kill.
    AppLaunch.awaitFile("any_freeze_pause", false);
    AppLaunch.awaitLog("any-freeze kill paused in this launch: no kill");
    AppLaunch.awaitClock(10_000);
    AdAnrGuard.shutdown();
    assertFalse(ShadowProcess.wasKilled(AppLaunch.PID));
    assertFalse(AppLaunch.file("kill_count.txt").exists());
  }
}
