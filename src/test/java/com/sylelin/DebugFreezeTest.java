/*
 * Checks that debugFreezeUiThread only logs a refusal while the app is not debuggable. Once
 * FLAG_DEBUGGABLE is set, it freezes the UI thread on its next looper run for 10000 ms and logs
 * the open windows.
 */
package com.sylelin;

import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugFreezeTest {
  @Test
  public void freezesTheUiThreadInDebuggableBuildsOnly() throws Exception {
    AppLaunch.start();
    AdAnrGuard.begin("banner", 60_000, false);
    AdAnrGuard.debugFreezeUiThread(2000, 0);
    AppLaunch.awaitLog("debugFreezeUiThread only works in debuggable builds");

    AppLaunch.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // 20000 ms is asked for, but the expected log and clock show 10000 ms, so the test expects the
    // length capped there.
    AdAnrGuard.debugFreezeUiThread(20_000, 0);
    long before = SystemClock.uptimeMillis();
    // The freeze runs on the main looper, so only this run lets it happen and move the clock.
    AppLaunch.runUiOnce();
    assertTrue(SystemClock.uptimeMillis() - before >= 10_000);
    AppLaunch.awaitLog("Test freeze of the UI thread: 10000 ms (open windows: banner)");
  }
}
