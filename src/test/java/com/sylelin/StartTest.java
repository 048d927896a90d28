/*
 * Checks that creating the manifest's provider starts the guard: it is started and not switched
 * off, its directory exists, and a thread named SyleLin runs.
 */
package com.sylelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void providerStartsTheGuardAndItsWatcher() throws Exception {
    AppLaunch.start();
    assertTrue(AdAnrGuard.isStarted());
    assertFalse(AdAnrGuard.isSwitchedOff());
    assertTrue(AppLaunch.file("").isDirectory());
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SyleLin")));
  }
}
