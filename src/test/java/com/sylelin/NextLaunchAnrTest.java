/*
 * Checks that a pending kill report followed by an ANR exit record for PID is confirmed at the
 * next launch as kill number 1 with confirmed_by=anr.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationExitInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextLaunchAnrTest {
  @Test
  public void anrExitConfirmsTheFirstKill() throws Exception {
    // No kill_count.txt is laid, so counting starts from nothing and this kill becomes number 1.
    AppLaunch.lay("kill_pending.txt", AppLaunch.report("ad", 1));
    AppLaunch.exit(ApplicationExitInfo.REASON_ANR, 0, null);
    AppLaunch.start();
    String report = AdAnrGuard.takeNewKillReport();
    assertTrue(report, report.startsWith("kill_number=1\nconfirmed_by=anr\n"));
    assertEquals(1, AdAnrGuard.getKillCount());
  }
}
