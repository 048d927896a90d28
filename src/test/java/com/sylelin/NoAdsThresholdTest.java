/*
 * Checks how configure bounds its inputs and how the kill threshold decides the flag: one kill
 * stays below a threshold of 2, and lowering the threshold to 1 sets the flag. clearNoAdsFlag then
 * drops the flag, report, count and files.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoAdsThresholdTest {
  @Test
  public void oneKillOfTwoKeepsAdsOnAndClearDropsFlagAndCount() throws Exception {
    AppLaunch.lay("kill_count.txt", AppLaunch.count(1, 1));
    AppLaunch.start();
    AdAnrGuard.configure(true, 6000, -5, 1, 2);
    // The awaited log shows the bounds: 6000 becomes 4500 and a grace of -5 becomes 0.
    AppLaunch.awaitLog("Configured: on, kill after 4500 ms, grace 0 ms, generation 1, ads off after 2 kill(s)");
    assertFalse(AdAnrGuard.hasNoAdsFlag());
    assertNotEquals(0, AdAnrGuard.begin("rewarded", 60_000, false));
    // Per the log awaited next, 1000 is raised to 2500, 20000 is cut to 10000, threshold 0 becomes
    // 1, and generation 0 leaves generation 1.
    AdAnrGuard.configure(true, 1000, 20_000, 0, 0);
    AppLaunch.awaitLog("Configured: on, kill after 2500 ms, grace 10000 ms, generation 1, ads off after 1 kill(s)");
    assertTrue(AdAnrGuard.hasNoAdsFlag());
    AppLaunch.awaitFile("no_ads_flag.txt", true);

    AdAnrGuard.clearNoAdsFlag();
    assertFalse(AdAnrGuard.hasNoAdsFlag());
    assertEquals("", AdAnrGuard.getFlagReport());
    assertEquals(0, AdAnrGuard.getKillCount());
    AppLaunch.awaitFile("no_ads_flag.txt", false);
    AppLaunch.awaitFile("kill_count.txt", false);
  }
}
