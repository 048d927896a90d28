/*
 * Checks that reaching the kill threshold sets the no-ads flag, which refuses new windows and is
 * saved to no_ads_flag.txt. Configuring a higher generation then clears the flag, the count and
 * both files.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoAdsFlagTest {
  @Test
  public void secondKillSetsTheFlagAndAHigherGenerationDropsIt() throws Exception {
    AppLaunch.lay("kill_count.txt", AppLaunch.count(1, 1));
    AppLaunch.lay("kill_pending.txt", AppLaunch.report("ad", 1));
    // With one stored kill of generation 1 and a pending report but no exit record, start counts
    // the report as kill 2.
    AppLaunch.start();
    // With the threshold at 2, the two kills set the flag.
    AdAnrGuard.configure(true, 3500, 5000, 1, 2);
    assertTrue(AdAnrGuard.hasNoAdsFlag());
    assertTrue(AdAnrGuard.getFlagReport().startsWith("kill_number=2\n"));
    assertEquals(0, AdAnrGuard.begin("rewarded", 60_000, false));
    AppLaunch.awaitFile("no_ads_flag.txt", true);
    assertEquals(AdAnrGuard.getFlagReport(), AppLaunch.read("no_ads_flag.txt"));

    // Generation 2 is newer than the stored kills' generation 1, so they no longer count.
    AdAnrGuard.configure(true, 3500, 5000, 2, 2);
    assertFalse(AdAnrGuard.hasNoAdsFlag());
    assertEquals(0, AdAnrGuard.getKillCount());
    AppLaunch.awaitFile("no_ads_flag.txt", false);
    AppLaunch.awaitFile("kill_count.txt", false);
  }
}
