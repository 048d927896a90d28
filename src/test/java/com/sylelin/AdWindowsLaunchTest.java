/*
 * Drives ad windows through AdAnrGuard after a launch: begin hands out a nonzero id, and it
 * returns 0 for a second one-shot of the same kind and for an empty kind. Cancel drops a window at
 * once, while end keeps it open for the grace set by configure.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWindowsLaunchTest {
  @Test
  public void windowsOpenEndAfterGraceAndCancel() throws Exception {
    AppLaunch.start();
    AdAnrGuard.configure(true, 3500, 1000, 1);
    long rewarded = AdAnrGuard.begin("rewarded", 60_000, true);
    long banner = AdAnrGuard.begin("banner", 60_000, false);
    assertNotEquals(0, rewarded);
    assertNotEquals(0, banner);
    assertEquals(0, AdAnrGuard.begin("rewarded", 60_000, true));
    assertEquals(0, AdAnrGuard.begin("", 60_000, false));
    assertEquals("rewarded+banner", AdAnrGuard.getOpenWindows());
    AdAnrGuard.cancel(banner);
    AdAnrGuard.end(rewarded);
    assertEquals("rewarded", AdAnrGuard.getOpenWindows());
    // Idling the main looper for the 1000 ms grace moves Robolectric's clock on, after which the
    // ended rewarded window is no longer reported.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals("", AdAnrGuard.getOpenWindows());
  }
}
