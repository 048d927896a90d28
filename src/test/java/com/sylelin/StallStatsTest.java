/*
 * Checks that a long UI stall inside an ad window shows up once in the stall statistics, with that
 * window named as longest, and that taking the statistics resets them to zero.
 */
package com.sylelin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StallStatsTest {
  @Test
  public void longStallInAWindowIsCountedAndTakenOnce() throws Exception {
    AppLaunch.start();
    // Kills are off so the stall can last without the process being killed.
    AdAnrGuard.configure(false, 2500, 0, 1);
    AdAnrGuard.begin("interstitial", 1_800_000, false);
    AppLaunch.showActivity();
    // The watcher moves the clock 5000 ms while the UI thread stays frozen, giving the stall its
    // length.
    AppLaunch.awaitClock(5_000);
    AdAnrGuard.takeStallStatsJson(); // drops a stall that the activity's start may have ended
    AppLaunch.runUiOnce();
    String stats = "";
    // Polls until the stall ended by runUiOnce is counted, for up to 10 seconds of wall-clock
    // time.
    for (long end = System.currentTimeMillis() + 10_000; !stats.contains("\"b3In\":1") && System.currentTimeMillis() < end;) {
      stats = AdAnrGuard.takeStallStatsJson();
    }
    AdAnrGuard.shutdown();
    assertTrue(stats, stats.startsWith("{\"b1In\":0,\"b1Out\":0,\"b2In\":0,\"b2Out\":0,\"b3In\":1,\"b3Out\":0,\"longestMs\":"));
    assertTrue(stats, stats.contains("\"longestWindows\":\"interstitial\""));
    // A second take after the one that returned the stall starts again from zeros.
    assertTrue(AdAnrGuard.takeStallStatsJson().startsWith(
        "{\"b1In\":0,\"b1Out\":0,\"b2In\":0,\"b2Out\":0,\"b3In\":0,\"b3Out\":0,\"longestMs\":0,"));
  }
}
