/*
 * Checks that with no kill_pending.txt, the process-state summary in a SIGKILL exit record alone
 * confirms a kill. Its generation 2 differs from the stored generation 1, so numbering restarts at
 * 1.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationExitInfo;
import android.system.OsConstants;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextLaunchSummaryTest {
  @Test
  public void withoutReportFileTheSummaryConfirmsAndANewGenerationCountsFromOne() throws Exception {
    AppLaunch.lay("kill_count.txt", AppLaunch.count(1, 1));
    AppLaunch.exit(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL,
        ("adanr|" + AppLaunch.PID + "|2|rewarded|banner").getBytes(StandardCharsets.UTF_8));
    AppLaunch.start();
    String report = AdAnrGuard.takeNewKillReport();
    assertTrue(report, report.startsWith("kill_number=1\nconfirmed_by=process_summary\ngeneration=2\nkill_kind=ad\npid="
        + AppLaunch.PID + "\nwindows=rewarded|banner\n"));
    assertEquals(1, AdAnrGuard.getKillCount());
  }
}
