/*
 * Tracks labelled time windows by token: begin opens one with a clamped length, cancel hides it,
 * and end can pull its close time earlier. openDuring and openNow report which windows cover a
 * time, and names joins their distinct labels. Windows are pruned only in begin and openNow. A
 * token of 0 means no window was opened, because tokens start at 1.
 */
package com.sylelin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AdWindows {
  static final long MIN_OPEN_MS = 1_000;
  static final long MAX_OPEN_MS = 30L * 60 * 1_000;
  static final long KEEP_CLOSED_MS = 30_000;

  private final Map<Long, Window> windows = new LinkedHashMap<>();
  private final Set<String> oneShotUsed = new HashSet<>();
  private long nextToken = 1;

  // caller must hold the lock
  private void prune(long now) {
    for (Iterator<Window> it = windows.values().iterator(); it.hasNext();) {
      // A window is dropped once it has been closed for at least 30 s, for example closesAt 10,000
      // at now 40,000.
      if (now - it.next().closesAt >= KEEP_CLOSED_MS) it.remove();
    }
  }

  synchronized boolean anyLive(List<Window> overlapping) {
    for (Window w : overlapping) if (!w.cancelled) return true;
    return false;
  }

  synchronized long begin(String label, boolean oneShot, long now, long durationMs) {
    if (label == null || label.isEmpty()) return 0;
    // One-shot labels are never cleared, so a later begin with the same label returns 0 even after
    // its window has closed.
    if (oneShot && !oneShotUsed.add(label)) return 0; // one shot per kind
    prune(now);
    // Durations are clamped, so 200 ms becomes 1,000 ms and two hours becomes 30 minutes.
    long d = Math.max(MIN_OPEN_MS, Math.min(MAX_OPEN_MS, durationMs));
    Window w = new Window(nextToken++, label, now, now + d);
    windows.put(w.token, w);
    return w.token;
  }

  synchronized void cancel(long token) {
    Window w = windows.get(token);
    if (w != null) w.cancelled = true;
  }

  synchronized String end(long token, long now, long trailMs) {
    Window w = windows.get(token);
    if (w == null || w.ended || w.cancelled) return null;
    w.ended = true;
    // The close time only ever moves earlier, and a negative trail counts as 0. For example,
    // closesAt 11,000, now 2,000 and trail 5,000 give 7,000.
    w.closesAt = Math.min(w.closesAt, now + Math.max(0, trailMs));
    return w.kind;
  }

  synchronized String names(List<Window> overlapping) {
    StringBuilder joined = new StringBuilder();
    Set<String> seen = new HashSet<>();
    for (Window w : overlapping) {
      // Labels A, B, A give "A+B", in the list's order.
      if (seen.add(w.kind)) {
        if (joined.length() > 0) joined.append('+');
        joined.append(w.kind);
      }
    }
    return joined.toString();
  }

  // not cancelled, opened at or before rangeEnd, closes after rangeStart
  synchronized List<Window> openDuring(long rangeStart, long rangeEnd) {
    List<Window> out = new ArrayList<>();
    for (Window w : windows.values()) {
      if (w.cancelled) continue;
      // A window counts if it opened at or before rangeEnd and closes after rangeStart.
      if (w.openedAt > rangeEnd || w.closesAt <= rangeStart) continue;
      out.add(w);
    }
    return out;
  }

  synchronized String openNow(long now) {
    prune(now);
    return names(openDuring(now, now));
  }

  static final class Window {
    final long token;
    final String kind;
    final long openedAt;
    // Latest allowed close time for this opening.
    final long latestCloseAt;
    /**
     * This starts equal to latestCloseAt and is lowered only by end.
     */
    long closesAt;
    boolean ended;
    boolean cancelled;

    Window(long token, String kind, long openedAt, long closesAt) {
      this.token = token;
      this.kind = kind;
      this.openedAt = openedAt;
      this.latestCloseAt = closesAt;
      this.closesAt = closesAt;
    }
  }
}
