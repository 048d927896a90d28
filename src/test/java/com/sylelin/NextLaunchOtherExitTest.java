/*
 * Checks that a user-requested exit record for PID makes the next launch drop the pending report:
 * nothing is returned or counted, and kill_pending.txt is deleted.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ApplicationExitInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextLaunchOtherExitTest {
  @Test
  public void anotherExitReasonForThatPidDropsTheReport() throws Exception {
    AppLaunch.lay("kill_pending.txt", AppLaunch.report("ad", 1));
    AppLaunch.exit(ApplicationExitInfo.REASON_USER_REQUESTED, 0, null);
    AppLaunch.start();
    assertNull(AdAnrGuard.takeNewKillReport());
    assertEquals(0, AdAnrGuard.getKillCount());
    AppLaunch.awaitFile("kill_pending.txt", false);
  }
}
