/*
 * Test helper that stages a launch by hand: it writes the guard's files under the no-backup
 * directory as a previous launch would, records exit info for PID and creates the content provider
 * named in the manifest. It also waits on logs, files, kills and the simulated clock. Every wait
 * polls every 5 ms and fails after WAIT_MS of wall-clock time, because the guard's watcher runs on
 * its own thread and the tests cannot join it.
 */
package com.sylelin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.w3c.dom.Element;

/** Plays Android's part in a launch: lays down what the last launch left, creates the provider, shows an activity. */
final class AppLaunch {
  /**
   * Fixed pid used both for ShadowProcess.setPid and in exit records and reports, so the guard
   * sees its own process in them.
   */
  static final int PID = 4321;
  /**
   * Wall-clock limit for each wait; Robolectric's SystemClock is simulated and need not advance
   * while a test polls.
   */
  private static final long WAIT_MS = 10_000;

  private AppLaunch() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Returns a path in the guard's directory simple_ad_anr, creating the directory on every call;
   * file("") is that directory itself.
   */
  static File file(String name) {
    File dir = new File(app().getNoBackupFilesDir(), "simple_ad_anr");
    dir.mkdirs();
    return new File(dir, name);
  }

  /**
   * Overwrites the named file with the text as UTF-8, as a previous launch would have left it.
   */
  static void lay(String name, String text) throws Exception {
    try (FileOutputStream out = new FileOutputStream(file(name))) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  static String read(String name) throws Exception {
    return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
  }

  /** A kill report as kill_pending.txt holds it. */
  static String report(String kind, int generation) {
    // For ("ad", 1) this gives generation=1, kill_kind=ad, pid=4321, windows=rewarded and a
    // one-frame stack, one field per line.
    return "generation=" + generation + "\nkill_kind=" + kind + "\npid=" + PID
        + "\nwindows=rewarded\nui_thread_stack:\n  at Game.showAd\n";
  }

  /** kill_count.txt as a launch that confirmed a kill from its report file leaves it. */
  static String count(int killNumber, int generation) {
    // Prefixes the report with kill_number and confirmed_by lines, so count(1, 1) stands for one
    // earlier kill of generation 1.
    return "kill_number=" + killNumber + "\nconfirmed_by=file\n" + report("ad", generation);
  }

  static void exit(int reason, int status, byte[] summary) {
    // Adds an ApplicationExitInfo for this package and PID with the given reason, status and
    // process-state summary, which the guard can read when started.
    ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(app().getPackageName()).setPid(PID).setReason(reason).setStatus(status)
        .setProcessStateSummary(summary).build());
  }

  /** Creates the provider that src/main/AndroidManifest.xml declares, with its authority. */
  static void start() throws Exception {
    // Takes the first provider element in the manifest and instantiates its class by name.
    Element provider = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("provider").item(0);
    Class<? extends ContentProvider> type =
        Class.forName(provider.getAttribute("android:name")).asSubclass(ContentProvider.class);
    // Replaces the manifest placeholder with the package name so the authority matches what a
    // build would install.
    String authority = provider.getAttribute("android:authorities").replace("${applicationId}", app().getPackageName());
    // Creating the provider is what starts the guard, as StartTest checks.
    Robolectric.buildContentProvider(type).create(authority);
  }

  /** Starts an activity: the watcher wakes, and the UI thread, which the test does not run, freezes. */
  static Activity showActivity() {
    return Robolectric.buildActivity(Activity.class).create().start().get();
  }

  /** Runs the main looper once; the UI thread is frozen again from then until the next call. */
  static void runUiOnce() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void awaitLog(String text) throws InterruptedException {
    long end = System.currentTimeMillis() + WAIT_MS;
    while (System.currentTimeMillis() < end) {
      // Scans every line logged under the tag SyleLin for the text, repeating until it appears or
      // the wait runs out.
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SyleLin")) {
        if (item.msg.contains(text)) {
          return;
        }
      }
      Thread.sleep(5);
    }
    fail("No log line with: " + text);
  }

  static void awaitFile(String name, boolean present) throws InterruptedException {
    long end = System.currentTimeMillis() + WAIT_MS;
    // Stops once the file's existence equals present, then asserts it, so a timeout fails with a
    // message naming the file.
    while (file(name).exists() != present && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    assertTrue(name + (present ? " missing" : " still there"), file(name).exists() == present);
  }

  /** Waits for the kill and reads its report, then shuts the guard down, which deletes the report. */
  static String awaitKillReport() throws Exception {
    long end = System.currentTimeMillis() + WAIT_MS;
    // Polls until ShadowProcess records a kill of PID, the pid the tests set with setPid.
    while (!ShadowProcess.wasKilled(PID) && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    assertTrue("not killed", ShadowProcess.wasKilled(PID));
    String report = read("kill_pending.txt");
    AdAnrGuard.shutdown();
    return report;
  }

  /** Waits until the watcher has moved the clock on by ms (the UI thread stays frozen). */
  static void awaitClock(long ms) throws InterruptedException {
    // The target is taken on the simulated uptime clock while the timeout runs on wall-clock time;
    // a clock that stops short fails the assertion.
    long until = SystemClock.uptimeMillis() + ms;
    long end = System.currentTimeMillis() + WAIT_MS;
    while (SystemClock.uptimeMillis() < until && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    assertTrue("the clock stood still", SystemClock.uptimeMillis() >= until);
  }
}
