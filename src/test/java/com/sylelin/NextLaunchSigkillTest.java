/*
 * Checks that a SIGKILL exit record confirms the pending report and that numbering continues
 * within the same generation. One earlier kill of generation 1 plus this one gives kill_number=2.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationExitInfo;
import android.system.OsConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextLaunchSigkillTest {
  @Test
  public void sigkillConfirmsTheReportAndNumberingGoesOnInItsGeneration() throws Exception {
    AppLaunch.lay("kill_count.txt", AppLaunch.count(1, 1));
    AppLaunch.lay("kill_pending.txt", AppLaunch.report("ad", 1));
    AppLaunch.exit(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL, null);
    AppLaunch.start();
    String report = AdAnrGuard.takeNewKillReport();
    assertTrue(report, report.startsWith("kill_number=2\nconfirmed_by=exit_info\n" + AppLaunch.report("ad", 1)));
    // The new report is handed out once; a second take returns null.
    assertNull(AdAnrGuard.takeNewKillReport());
    assertEquals(2, AdAnrGuard.getKillCount());
    AppLaunch.awaitFile("kill_pending.txt", false);
    // kill_count.txt is rewritten with the full new report, the same text takeNewKillReport
    // returned.
    assertEquals(report, AppLaunch.read("kill_count.txt"));
  }
}
