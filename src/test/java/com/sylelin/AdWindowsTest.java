/*
 * Unit tests of AdWindows on explicit times: a window begun at a time with a length closes at
 * start plus length, and end can only bring that close earlier. openNow and openDuring report the
 * windows open at a time or within a range, and closed windows are kept for KEEP_CLOSED_MS before
 * being dropped.
 */
package com.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdWindowsTest {
  /**
   * A fresh instance per test, since JUnit creates a new test object for each method.
   */
  private final AdWindows windows = new AdWindows();

  @Test
  public void lengthsAreClampedToOneSecondUpToThirtyMinutes() {
    // 200 ms is raised to 1000 ms and two hours is cut to MAX_OPEN_MS, both counted from time 0;
    // the close time itself is no longer open, so 999 shows the short window and 1000 does not.
    windows.begin("short", false, 0, 200);
    windows.begin("long", false, 0, 2 * 60 * 60 * 1000L);
    assertEquals("short+long", windows.openNow(999));
    assertEquals("long", windows.openNow(1000));
    assertEquals("long", windows.openNow(AdWindows.MAX_OPEN_MS - 1));
    assertEquals("", windows.openNow(AdWindows.MAX_OPEN_MS));
  }

  @Test
  public void endingOnlyShortensAndNegativeGraceCountsAsZero() {
    long graced = windows.begin("graced", false, 0, 10_000);
    long brief = windows.begin("brief", false, 0, 1_000);
    long negative = windows.begin("negative", false, 0, 10_000);
    // end closes at the earlier of the current close and now plus grace, e.g. graced at
    // 2000+500=2500 and negative at 2000+0=2000. brief keeps its close at 1000 because 500+5000 is
    // later. Each call returns the kind, and a second end of the same id returns null.
    assertEquals("graced", windows.end(graced, 2_000, 500));
    assertEquals("brief", windows.end(brief, 500, 5_000));
    assertEquals("negative", windows.end(negative, 2_000, -500));
    assertNull(windows.end(graced, 2_100, 500));
    assertEquals("graced+brief+negative", windows.openNow(999));
    assertEquals("graced", windows.openNow(2_000));
    assertEquals("", windows.openNow(2_500));
  }

  @Test
  public void cancelRemovesAtOnce() {
    long id = windows.begin("banner", false, 0, 10_000);
    windows.cancel(id);
    assertEquals("", windows.openNow(1));
    assertTrue(windows.openDuring(0, 1).isEmpty());
    // A cancelled id is gone for end as well, which returns null.
    assertNull(windows.end(id, 1, 0));
  }

  @Test
  public void oneShotPerKindAndEmptyLabels() {
    assertNotEquals(0, windows.begin("app_open", true, 0, 5_000));
    // A one-shot kind gets 0 for a second one-shot begin, but a plain begin of that kind and a
    // one-shot of another kind still get ids; null and empty kinds get 0.
    assertEquals(0, windows.begin("app_open", true, 0, 5_000));
    assertNotEquals(0, windows.begin("app_open", false, 0, 5_000));
    assertNotEquals(0, windows.begin("rewarded", true, 0, 5_000));
    assertEquals(0, windows.begin("", false, 0, 5_000));
    assertEquals(0, windows.begin(null, false, 0, 5_000));
  }

  @Test
  public void namesJoinKindsInOrderBegunWithoutRepeats() {
    windows.begin("rewarded", false, 0, 5_000);
    windows.begin("banner", false, 10, 5_000);
    windows.begin("rewarded", false, 20, 5_000);
    // Names are joined with + in the order first begun; the second rewarded window adds nothing.
    assertEquals("rewarded+banner", windows.openNow(30));
  }

  @Test
  public void openDuringEdges() {
    windows.begin("early", false, 0, 1_000);
    windows.begin("late", false, 3_000, 5_000);
    // A window counts for openDuring(from, to) when it closes after from and starts no later than
    // to: early closes at 1000, late starts at 3000.
    assertEquals("", windows.names(windows.openDuring(1_000, 2_999)));
    assertEquals("early", windows.names(windows.openDuring(999, 2_999)));
    assertEquals("late", windows.names(windows.openDuring(1_000, 3_000)));
  }

  @Test
  public void closedWindowsAreDroppedThirtySecondsAfterClosing() {
    windows.begin("interstitial", false, 0, 1_000);
    // openNow also drops windows closed at least KEEP_CLOSED_MS ago; the window closed at 1000, so
    // one millisecond short keeps it for openDuring and the exact time removes it.
    windows.openNow(1_000 + AdWindows.KEEP_CLOSED_MS - 1);
    assertEquals("interstitial", windows.names(windows.openDuring(0, 2_000)));
    windows.openNow(1_000 + AdWindows.KEEP_CLOSED_MS);
    assertTrue(windows.openDuring(0, 2_000).isEmpty());
  }
}
