/*
 * Checks the two freezes that are only logged: one that starts with no ad window open, and one
 * that starts inside a window while kills are turned off. After each, the clock runs 10000 ms with
 * no kill.
 */
package com.sylelin;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FreezeNotKilledTest {
  @Test
  public void freezeOutsideWindowsOrWithKillsOffIsOnlyLogged() throws Exception {
    ShadowProcess.setPid(AppLaunch.PID);
    AppLaunch.start();
    AdAnrGuard.configure(true, 2500, 0, 1);
    AppLaunch.showActivity();
    AppLaunch.awaitLog("started outside ad windows: no kill");
    AppLaunch.awaitClock(10_000);
    assertFalse(ShadowProcess.wasKilled(AppLaunch.PID));

    AdAnrGuard.configure(false, 2500, 0, 1);
    // The window is opened before runUiOnce ends the first freeze, so the freeze that follows
    // starts inside it.
    AdAnrGuard.begin("rewarded", 1_800_000, false);
    AppLaunch.runUiOnce();
    AppLaunch.awaitLog("kills off: no kill");
    AppLaunch.awaitClock(10_000);
    AdAnrGuard.shutdown();
    assertFalse(ShadowProcess.wasKilled(AppLaunch.PID));
  }
}
