package com.sylelin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdFreezeSummaryTest.SummaryKeeper.class)
public class AdFreezeSummaryTest {
  /** Keeps the last summary set, and refuses one of more than 128 bytes, as the platform does. */
  @Implements(ActivityManager.class)
  public static class SummaryKeeper extends ShadowActivityManager {
    static volatile byte[] kept;

    @Implementation
    protected void setProcessStateSummary(byte[] state) {
      if (state != null && state.length > 128) {
        throw new IllegalArgumentException("Data size is too large");
      }
      kept = state != null ? state : kept;
    }
  }

  @Test
  public void summaryOfANonAsciiWindowFitsIn128Bytes() throws Exception {
    ShadowProcess.setPid(AppLaunch.PID);
    AppLaunch.start();
    AdAnrGuard.configure(true, 2500, 0, 1);
    String label = new String(new char[100]).replace('\0', 'é');
    AdAnrGuard.begin(label, 1_800_000, false);
    AppLaunch.showActivity();
    AppLaunch.awaitKillReport();
    assertNotNull("no summary set", SummaryKeeper.kept);
    String summary = new String(SummaryKeeper.kept, StandardCharsets.UTF_8);
    assertTrue(summary, summary.startsWith("adanr|" + AppLaunch.PID + "|1|éé"));
  }
}
