/*
 * Checks that a guard_off file left in the guard's directory keeps the provider from starting the
 * guard, which then reports itself switched off and refuses windows with 0.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchedOffStartTest {
  @Test
  public void offMarkerKeepsTheGuardFromStarting() throws Exception {
    AppLaunch.lay("guard_off", "");
    AppLaunch.start();
    assertTrue(AdAnrGuard.isSwitchedOff());
    assertFalse(AdAnrGuard.isStarted());
    assertEquals(0, AdAnrGuard.begin("rewarded", 60_000, false));
  }
}
