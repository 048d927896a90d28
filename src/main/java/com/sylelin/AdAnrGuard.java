/*
 * Watches the main thread from a background thread and kills the process when the UI thread stays
 * stuck too long. The watcher posts a front-of-queue ping and measures the time since a ping last
 * ran. At 1 s it tracks a Stall, and at 2 s it writes a report file and process state summary on
 * an io thread. At the kind's threshold the process is killed, but only when the stall began in a
 * live ad window, or the any-freeze kill is on and not paused. start() must run first: it sets up
 * files and handlers, loads the persisted flag, count and pause, and confirms the previous
 * launch's kill. configure() then turns the persisted kill count into the no-ads flag.
 */
package com.sylelin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Watchdog for UI-thread freezes around ad calls.
 *
 * A watcher thread pings the main looper with front-of-queue messages. A freeze that
 * started inside an open ad window gets the process killed after killAfterMs; a freeze
 * outside ad windows is only killed when the any-freeze kill is configured and not
 * paused for this launch.
 *
 * Before a kill, a report is written to disk and a short process state summary is set
 * (API 30+), so the next launch can confirm the kill through the exit history.
 * Ad-window kills are counted per device; once the count reaches killsBeforeNoAds, a
 * no-ads flag is kept. Any-freeze kills never count and pause the any-freeze kill for
 * the next launch.
 */
public final class AdAnrGuard {

    private static final String TAG = "SyleLin";

    /**
     * Stored flag and count reports carry the generation they were written under; configure()
     * discards any whose generation is lower than the configured one.
     */
    private static final int DEFAULT_GENERATION = 1;
    /**
     * With the default, one confirmed ad-window kill is enough to set the no-ads flag at the next
     * configure().
     */
    private static final int DEFAULT_KILLS_BEFORE_NO_ADS = 1;

    /**
     * The watcher sleeps this long between checks, so stall lengths and kill times are resolved to
     * roughly 100 ms steps.
     */
    private static final long TICK_MS = 100;
    /** Stall length at which a kill is prepared (report and summary written). */
    private static final long PREPARE_MS = 2000;
    /** Stall length at which a stall starts being tracked. */
    private static final long NEAR_MISS_MS = 1000;
    /** A longer gap between ticks means the watcher itself was suspended: the stall is dropped. */
    private static final long TOO_LATE_GAP_MS = 5000;
    /** How long a kill waits for the io thread to finish writing the report. */
    private static final long WRITER_WAIT_MS = 250;
    /** Process state summaries are cut to this length. */
    private static final int MAX_SUMMARY_BYTES = 128;
    private static final int MAX_STACK_FRAMES = 40;

    /**
     * All persisted files live in this subdirectory of getNoBackupFilesDir(). The flag file holds
     * the report that switched ads off. The pending kill file is written before a kill and
     * consumed at the next start. The count file holds the latest confirmed ad-window kill with
     * its kill_number.
     */
    private static final String DIR_NAME = "simple_ad_anr";
    private static final String FLAG_FILE = "no_ads_flag.txt";
    private static final String KILL_FILE = "kill_pending.txt";
    private static final String COUNT_FILE = "kill_count.txt";
    /** Presence in the noBackupFiles dir keeps the guard from starting. */
    private static final String OFF_MARKER_FILE = "guard_off";
    /** Presence in the noBackupFiles dir pauses any-freeze kills for the current launch. */
    private static final String ANY_PAUSE_FILE = "any_freeze_pause";

    /**
     * Shared between the threads that call begin/end/cancel and the watcher thread, which reads it
     * through Stall.
     */
    private static final AdWindows windows = new AdWindows();
    /**
     * Monitor the watcher waits on while no activity is visible; wake() notifies it.
     */
    private static final Object gate = new Object();
    private static final Object statsLock = new Object();
    /** Process state summary prefix of ad-window kills. */
    private static final String SUMMARY_PREFIX = "adanr|";
    /** Process state summary prefix of any-freeze kills. */
    private static final String ANY_SUMMARY_PREFIX = "anyfrz|";

    /**
     * Set only as the last step of start(), so begin() returns 0 until setup is complete; stays
     * false when the off marker stopped start().
     */
    private static volatile boolean started;
    /** The off marker was present at start: the guard did not start in this launch. */
    private static volatile boolean switchedOffAtStart;
    private static volatile boolean shutDown;
    private static volatile boolean enabled = true;
    /**
     * Threshold for kills of stalls that began inside an ad window; configure() clamps values, for
     * example 6000 becomes 4500 and 1000 becomes 2500.
     */
    private static volatile long killAfterMs = 3500;       // 2500..4500, applied by configure()
    private static volatile long graceMs = 5000;           // 0..10000, applied by configure()
    private static volatile int generation = DEFAULT_GENERATION;
    private static volatile int killsBeforeNoAds = DEFAULT_KILLS_BEFORE_NO_ADS;
    /**
     * Checked by begin(), so no windows open while it is set; loaded from the flag file at start
     * or set by configure() when the kill count reaches killsBeforeNoAds.
     */
    private static volatile boolean flagPresent;
    /** Enable-flag for any-freeze kills, see configureAnyFreezeKill(). */
    private static volatile boolean anyFreezeEnabled;
    /** 2500..4500, applied by configureAnyFreezeKill(). */
    private static volatile long anyFreezeKillAfterMs = 4500;
    /** Set for this launch when the last launch ended in an any-freeze kill. */
    private static volatile boolean anyFreezePaused;
    /** The pause file was removed once the first activity became visible. */
    private static volatile boolean anyPauseConsumed;
    /** Cached contents of the flag file and the kill count file. */
    private static volatile String flagReport;
    private static volatile String countReport;
    /** Report of a kill confirmed at start, handed out once by takeNewKillReport(). */
    private static String newKillReport;

    /**
     * Written by VisibilityTracker on the main thread and read by the watcher through isActive().
     */
    private static volatile int visibleActivities;
    /**
     * True from the moment a ping is sent until it runs; the watcher sends the next ping only
     * after it is cleared, so at most one ping is queued.
     */
    private static volatile boolean pingPending;
    /**
     * Uptime of the last proof that the main looper ran, also reset by the watcher after waits,
     * long gaps and debugger skips; a stall's length is now minus this value.
     */
    private static volatile long lastAlive;

    private static Context appContext;
    private static Handler uiHandler;
    private static Handler io;
    /**
     * The file fields are set even when the off marker stops start(), so clearNoAdsFlag() and
     * setPersistentlyOff() still work; io stays null then, and postIo() drops its work.
     */
    private static File flagFile;
    private static File killFile;
    private static File countFile;
    private static File offMarkerFile;
    private static File anyPauseFile;

    // Stall statistics, guarded by statsLock.
    private static final int[] stallsIn = new int[3];
    /**
     * Index 0 counts stalls under 2000 ms, index 1 those of 2000 to 2999 ms, index 2 the rest;
     * "In" means the stall began in a live ad window.
     */
    private static final int[] stallsOut = new int[3];
    /**
     * Details of the longest stall since the last takeStallStatsJson(); longestWindows is empty
     * when that stall was outside ad windows.
     */
    private static long longestMs;
    private static String longestWindows = "";
    private static String longestFrame = "";

    /** Runs on the UI thread: proves that the main looper is alive. */
    private static final Runnable ping = () -> {
        // Same uptime clock the watcher uses, so now minus lastAlive is a valid stall length.
        lastAlive = SystemClock.uptimeMillis();
        // lastAlive is written before this volatile flag is cleared, so once the watcher sees
        // pingPending false, it also sees the new lastAlive.
        pingPending = false;
    };

    private AdAnrGuard() {
    }

    // ---- public API ----

    /**
     * Opens an ad window. Must be closed with {@link #end} or removed with {@link #cancel}.
     *
     * @param label     name shown in reports and logs
     * @param maxOpenMs failsafe length of the window
     * @return the window id, or 0 when no window was opened
     */
    public static long begin(String label, long maxOpenMs, boolean oneShot) {
        if (!started || flagPresent || shutDown) {
            // No windows before start, with the no-ads flag set, or after shutdown.
            return 0;
        }
        // The current uptime is passed so the window's failsafe length counts from now.
        long id = windows.begin(label, oneShot, SystemClock.uptimeMillis(), maxOpenMs);
        if (id != 0) {
            Log.i(TAG, "Window open: " + label + " #" + id);
        }
        return id;
    }

    /** Closes a window after the grace period. */
    public static void end(long windowId) {
        if (windowId == 0) {
            return;
        }
        // The window stays open for graceMs more, so a freeze right after the ad call still counts
        // as inside it; a null label only skips the log line.
        String label = windows.end(windowId, SystemClock.uptimeMillis(), graceMs);
        if (label != null) {
            Log.i(TAG, "Window done: " + label + " #" + windowId + ", closes in " + graceMs + " ms");
        }
    }

    /** Removes a window WITHOUT grace. */
    public static void cancel(long windowId) {
        if (windowId != 0) {
            windows.cancel(windowId);
        }
    }

    public static synchronized void clearNoAdsFlag() {
        // Before start() ran the file fields are null and there is nothing to clear.
        if (flagFile == null) {
            return;
        }
        // Whether there was anything to clear is captured before the cached state is reset; it
        // only decides which log lines appear.
        boolean hadFlag = flagPresent || flagFile.exists();
        boolean hadCount = countReport != null || countFile.exists();
        // The in-memory state is reset at once, so begin() opens windows again right away, while
        // the files are deleted later on the io thread. The pending kill file is removed too, so a
        // report prepared for a running stall is dropped.
        flagPresent = false;
        flagReport = null;
        countReport = null;
        Runnable delete = () -> {
            flagFile.delete();
            killFile.delete();
            countFile.delete();
        };
        Handler ioHandler = io;
        if (ioHandler != null) {
            // The io queue runs in order, so the deletes come after any writes already queued
            // there; without io, as when the off marker stopped start, they run on the calling
            // thread.
            ioHandler.post(delete);
        } else {
            delete.run();
        }
        if (hadFlag) {
            Log.i(TAG, "No-ads flag cleared");
        }
        if (hadCount) {
            Log.i(TAG, "Guard kill count cleared");
        }
    }

    public static void configure(boolean on, long killAfter, long grace, int gen) {
        configure(on, killAfter, grace, gen, DEFAULT_KILLS_BEFORE_NO_ADS);
    }

    public static void configure(boolean on, long killAfter, long grace, int gen, int killsBeforeFlag) {
        // Each value is clamped: killAfter to 2500..4500 ms, grace to 0..10000 ms, gen and
        // killsBeforeFlag to at least 1.
        enabled = on;
        killAfterMs = Math.max(2500L, Math.min(4500L, killAfter));
        graceMs = Math.max(0L, Math.min(10000L, grace));
        generation = Math.max(1, gen);
        killsBeforeNoAds = Math.max(1, killsBeforeFlag);
        // A missing or unreadable generation parses as Integer.MAX_VALUE and so is never treated
        // as older. Example: a flag written with generation=1 is removed once configure runs with
        // gen 2.
        if (flagPresent && parseInt(field(flagReport, "generation"), Integer.MAX_VALUE) < generation) {
            clearNoAdsFlag();
            Log.i(TAG, "No-ads flag from an older generation removed: ads are back on this device");
        }
        String count = countReport;
        // Same rule for the count: after the count file is dropped, getKillCount() returns 0 and
        // kill numbering restarts at the next confirmed kill.
        if (count != null && parseInt(field(count, "generation"), Integer.MAX_VALUE) < generation) {
            countReport = null;
            postIo(() -> countFile.delete());
            Log.i(TAG, "Guard kills from an older generation no longer count");
        }
        // Turns the persisted count into the flag. Example with killsBeforeNoAds 2: count 1 keeps
        // ads on, count 2 writes the flag with the count report as its content. Before start() the
        // count is not loaded, so nothing is converted.
        int killCount = getKillCount();
        if (!flagPresent && killCount > 0) {
            if (killCount >= killsBeforeNoAds) {
                String report = countReport;
                flagReport = report;
                flagPresent = true;
                postIo(() -> writeFileAtomically(flagFile, report));
                Log.w(TAG, "Guard kill " + killCount + " of " + killsBeforeNoAds + ": ads off on this device");
            } else {
                Log.i(TAG, "Guard kills on this device: " + killCount + " of " + killsBeforeNoAds + ", ads stay on");
            }
        }
        Log.i(TAG, "Configured: " + (enabled ? "on" : "off") + ", kill after " + killAfterMs + " ms, grace "
                + graceMs + " ms, generation " + generation + ", ads off after " + killsBeforeNoAds + " kill(s)");
    }

    public static void configureAnyFreezeKill(boolean on, long killAfter) {
        anyFreezeEnabled = on;
        // Clamped like killAfterMs: values below 2500 become 2500 and above 4500 become 4500.
        anyFreezeKillAfterMs = Math.max(2500L, Math.min(4500L, killAfter));
        Log.i(TAG, "Any-freeze kill: " + (on
                ? "on at " + anyFreezeKillAfterMs + " ms"
                        + (anyFreezePaused ? ", paused in this launch (the last launch ended in one)" : "")
                : "off"));
    }

    /** Freezes the UI thread for testing; debuggable builds only. */
    public static void debugFreezeUiThread(long freezeMs, long delayMs) {
        // uiHandler is set only when start() went past the off marker check, so the test freeze
        // needs a running guard as well as a debuggable build. Example: freezeMs 20000 sleeps the
        // main thread 10000 ms.
        if (uiHandler != null && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            long duration = Math.max(0L, Math.min(10000L, freezeMs));
            uiHandler.postDelayed(() -> {
                Log.w(TAG, "Test freeze of the UI thread: " + duration + " ms (open windows: " + getOpenWindows() + ")");
                // The sleep runs on the main thread, so it looks to the watcher like a real stall,
                // including kills when an ad window is open.
                SystemClock.sleep(duration);
            }, Math.max(0L, delayMs));
            return;
        }
        Log.w(TAG, "debugFreezeUiThread only works in debuggable builds");
    }

    public static String getFlagReport() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        String report = flagReport;
        if (flagPresent && report != null) {
            return report;
        }
        return "";
    }

    public static int getKillCount() {
        // Returns the kill_number of the cached count report; a missing, non-numeric or negative
        // value yields 0.
        String count = countReport;
        if (count == null) {
            return 0;
        }
        return Math.max(0, parseInt(field(count, "kill_number"), 0));
    }

    public static String getOpenWindows() {
        // Lists the windows AdWindows reports as open at the current uptime.
        return windows.openNow(SystemClock.uptimeMillis());
    }

    public static boolean hasNoAdsFlag() {
        return flagPresent;
    }

    public static boolean isAnyFreezeKillPaused() {
        return anyFreezePaused;
    }

    public static boolean isStarted() {
        return started;
    }

    public static boolean isSwitchedOff() {
        // True when the off marker stopped start() in this launch or shutdown() was called.
        return switchedOffAtStart || shutDown;
    }

    /** Switches the guard off or on again, effective from the next launch. */
    public static void setPersistentlyOff(boolean off) {
        // offMarkerFile is set in start(), so before start() this does nothing.
        File marker = offMarkerFile;
        if (marker == null) {
            return;
        }
        try {
            // The marker is created empty by opening and closing a stream; start() only checks
            // whether it exists, so neither branch changes the running launch.
            if (off && !marker.exists()) {
                new FileOutputStream(marker).close();
                Log.i(TAG, "Switched off from the next launch");
                return;
            }
            if (!off && marker.exists() && marker.delete()) {
                Log.i(TAG, "Switched on again: starts at the next launch" + (started ? "" : " (not running now)"));
            }
        } catch (Throwable e) {
            Log.w(TAG, "Could not change the off marker: " + e);
        }
    }

    public static void shutdown() {
        // One-way for the launch: begin() returns 0 and isActive() stays false from here on.
        if (shutDown) {
            return;
        }
        shutDown = true;
        // Wakes the watcher's wait loop; it rechecks isActive() and keeps waiting. A running
        // watcher cancels its stall at the next tick, and the kill check also requires isActive().
        wake();
        Log.i(TAG, "Shut down by the game for this launch");
    }

    public static synchronized String takeNewKillReport() {
        // The report is handed out once: the field is cleared, so later calls return null until
        // the next start.
        String report = newKillReport;
        newKillReport = null;
        return report;
    }

    public static String takeStallStatsJson() {
        // The snapshot and the reset happen under one lock, so no stall recorded in between is
        // lost or counted twice.
        synchronized (statsLock) {
            String json = statsJson();
            for (int i = 0; i < 3; i++) {
                stallsIn[i] = 0;
                stallsOut[i] = 0;
            }
            longestMs = 0;
            longestWindows = "";
            longestFrame = "";
            return json;
        }
    }

    // ---- start ----

    static synchronized void start(Context context) {
        // Returns early only after a full start; when the off marker stopped the last attempt,
        // started is still false, so a later call checks the marker again.
        if (started) {
            return;
        }
        appContext = context.getApplicationContext();
        File dir = new File(appContext.getNoBackupFilesDir(), DIR_NAME);
        dir.mkdirs();
        flagFile = new File(dir, FLAG_FILE);
        killFile = new File(dir, KILL_FILE);
        countFile = new File(dir, COUNT_FILE);
        offMarkerFile = new File(dir, OFF_MARKER_FILE);
        anyPauseFile = new File(dir, ANY_PAUSE_FILE);
        // The marker check comes before any thread, handler or callback is created, so a
        // switched-off launch has no watcher at all.
        if (offMarkerFile.exists()) {
            switchedOffAtStart = true;
            Log.i(TAG, "Switched off by the game: not started");
            return;
        }
        // The io thread must exist before processPreviousKill(), which posts its file writes
        // through postIo().
        HandlerThread ioThread = new HandlerThread("SyleLin-io");
        ioThread.start();
        io = new Handler(ioThread.getLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        flagPresent = flagFile.exists();
        flagReport = flagPresent ? readFile(flagFile) : null;
        countReport = countFile.exists() ? readFile(countFile) : null;
        // Read before processPreviousKill(), which may set the pause again when the previous
        // launch ended in an any-freeze kill.
        anyFreezePaused = anyPauseFile.exists();
        processPreviousKill();
        // Only an Application context can register activity callbacks; otherwise visibleActivities
        // stays 0 and the watcher never leaves its wait.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new VisibilityTracker());
        }
        Thread watcher = new Thread(AdAnrGuard::watch, "SyleLin");
        // A daemon thread does not keep the process alive on its own.
        watcher.setDaemon(true);
        watcher.start();
        // Set last, so begin() and isStarted() see a started guard only after the watcher runs and
        // the previous kill has been processed.
        started = true;
        Log.i(TAG, "Started. No-ads flag on this device: " + flagPresent);
    }

    /** Confirms a kill of the previous session and updates the kill count or the any-freeze pause. */
    private static void processPreviousKill() {
        String fileReport = killFile.exists() ? readFile(killFile) : null;
        // Without a kill file the pid parses as -1, and the exit lookup below matches nothing.
        int pid = parseInt(field(fileReport, "pid"), -1);
        String confirmedBy = fileReport != null ? "file" : null;
        String report = fileReport;
        // Before API 30 there is no exit history: a kill file alone counts, confirmed by "file";
        // the same holds on newer devices when no exit has the file's pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List<ApplicationExitInfo> exits = recentExits();
            ApplicationExitInfo match = null;
            for (ApplicationExitInfo info : exits) {
                if (pid > 0 && info.getPid() == pid) {
                    match = info;
                    break;
                }
            }
            if (match != null) {
                // killProcess() on the own pid ends the process with SIGKILL, which the exit
                // history records as REASON_SIGNALED with status SIGKILL.
                if (isSelfKill(match)) {
                    confirmedBy = "exit_info";
                } else if (match.getReason() != ApplicationExitInfo.REASON_ANR) {
                    Log.i(TAG, "Ignoring kill report: process " + pid + " ended with reason " + match.getReason());
                    report = null;
                } else {
                    confirmedBy = "anr";
                }
            } else if (fileReport == null && !exits.isEmpty()) {
                // No report file: the kill may have come before it was written; try the summary.
                ApplicationExitInfo last = exits.get(0);
                String summary = summaryOf(last);
                // The summary is "prefix pid|generation|windows"; split with limit 4 it gives, for
                // example, "adanr|1234|2|banner" into adanr, 1234, 2, banner. Its pid must equal
                // the exit's pid, and the exit must be a self kill or an ANR.
                if ((summary.startsWith(SUMMARY_PREFIX) || summary.startsWith(ANY_SUMMARY_PREFIX))
                        && parseInt(part(summary.split("\\|", 4), 1), -1) == last.getPid()
                        && (isSelfKill(last) || last.getReason() == ApplicationExitInfo.REASON_ANR)) {
                    report = reportFromSummary(summary);
                    confirmedBy = "process_summary";
                }
            }
        }
        if (report == null) {
            // Nothing was confirmed, so a leftover kill file is removed to keep it from being
            // considered at a later start.
            if (killFile.exists()) {
                postIo(() -> killFile.delete());
            }
            return;
        }
        // Any-freeze kills never count toward no-ads; they only pause the any-freeze kill for this
        // launch.
        if ("any".equals(field(report, "kill_kind"))) {
            newKillReport = "confirmed_by=" + confirmedBy + "\n" + report;
            anyFreezePaused = true;
            postIo(() -> {
                // The pause file keeps the pause for later launches that end before any activity
                // starts; VisibilityTracker deletes it at the first visible activity.
                writeFile(anyPauseFile, "1");
                killFile.delete();
            });
            Log.w(TAG, "The last session was closed by the any-freeze kill (" + confirmedBy
                    + "): not counted for no-ads");
            return;
        }
        // Kill numbers run on only within one generation. Example: a count with generation=2 and
        // kill_number=1 plus a report with generation=2 gives kill 2; a different or missing
        // generation restarts at 1.
        int killNumber = 1;
        String count = countReport;
        String countGeneration = field(count, "generation");
        if (count != null && countGeneration != null && countGeneration.equals(field(report, "generation"))) {
            killNumber = 1 + getKillCount();
        }
        // The count file keeps the full report below the counter lines, so configure() can later
        // copy it as the flag report and read its generation.
        String newCount = "kill_number=" + killNumber + "\nconfirmed_by=" + confirmedBy + "\n" + report;
        newKillReport = newCount;
        countReport = newCount;
        postIo(() -> {
            // The count is written atomically before the kill file is deleted; a process death in
            // between leaves the kill file, which the next start checks again.
            writeFileAtomically(countFile, newCount);
            killFile.delete();
        });
        Log.w(TAG, "The last session was killed by the guard (" + confirmedBy + "): kill " + killNumber
                + " on this device");
    }

    private static List<ApplicationExitInfo> recentExits() {
        List<ApplicationExitInfo> exits = new ArrayList<>();
        try {
            ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = appContext.getPackageName();
            // A null package means the own package, and pid 0 means any pid, at most 10 entries;
            // only the main process, named like the package, is kept.
            for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(null, 0, 10)) {
                if (packageName.equals(info.getProcessName())) {
                    exits.add(info);
                }
            }
        } catch (Throwable e) {
            // Any failure yields an empty list, so processPreviousKill() falls back to the kill
            // file alone.
            Log.w(TAG, "Exit history unavailable: " + e);
        }
        return exits;
    }

    private static boolean isSelfKill(ApplicationExitInfo info) {
        return info.getReason() == ApplicationExitInfo.REASON_SIGNALED && info.getStatus() == OsConstants.SIGKILL;
    }

    private static String summaryOf(ApplicationExitInfo info) {
        // The summary is the one set through setProcessStateSummary() before the kill; with none,
        // an empty string matches no prefix.
        byte[] summary = info.getProcessStateSummary();
        if (summary != null) {
            return new String(summary, StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String reportFromSummary(String summary) {
        String[] parts = summary.split("\\|", 4);
        // Builds a short report in the same key=value format, so field(), the generation checks
        // and the kill count work for it too.
        return "generation=" + part(parts, 2)
                + "\nkill_kind=" + (summary.startsWith(ANY_SUMMARY_PREFIX) ? "any" : "ad")
                + "\npid=" + part(parts, 1)
                + "\nwindows=" + part(parts, 3)
                + "\ndetails=lost (storage did not finish before the kill)\n";
    }

    private static void setProcessStateSummary(String summary) {
        // setProcessStateSummary exists only from API 30; earlier devices rely on the kill file
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcessStateSummary(summary != null ? summary.getBytes(StandardCharsets.UTF_8) : null);
        } catch (Throwable e) {
            Log.w(TAG, "setProcessStateSummary failed: " + e);
        }
    }

    // ---- watcher ----

    private static boolean isActive() {
        // The watcher only measures while an activity is visible and the guard is not shut down.
        return !shutDown && visibleActivities > 0;
    }

    private static void wake() {
        // Called when an activity starts and on shutdown, so the waiting watcher rechecks
        // isActive().
        synchronized (gate) {
            gate.notifyAll();
        }
    }

    private static void watch() {
        try {
            // A high priority keeps the watcher ticking while the busy main thread competes for
            // the CPU; a refusal is ignored.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } catch (Throwable ignored) {
        }
        // lastTick is the uptime of the previous loop pass, pingSentAt when the pending ping was
        // sent, and stall the stall being tracked, if any.
        long lastTick = 0;
        long pingSentAt = 0;
        Stall stall = null;
        while (true) {
            // Leaving the active state cancels a prepared report, since no kill happens while
            // nothing is visible.
            if (!isActive()) {
                if (stall != null) {
                    stall.cancel();
                    stall = null;
                }
                synchronized (gate) {
                    // The loop rechecks after each wakeup or interrupt and waits again until an
                    // activity is visible and shutdown has not been called.
                    while (!isActive()) {
                        try {
                            gate.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // All clocks restart after the wait, so time spent in the background is not
                // measured as a stall.
                lastAlive = SystemClock.uptimeMillis();
                lastTick = lastAlive;
                pingSentAt = lastAlive;
                pingPending = false;
            }
            SystemClock.sleep(TICK_MS);
            long now = SystemClock.uptimeMillis();
            // Example: a tick at 10000 and the next at 16000 give a 6000 ms gap, above 5000; the
            // time is not trusted as a stall, and measuring restarts from now.
            if (now - lastTick > TOO_LATE_GAP_MS) {
                lastAlive = now;
                if (stall != null) {
                    stall.cancel();
                    stall = null;
                }
                pingSentAt = now;
            }
            // The previous ping has run: a tracked stall ended at lastAlive and is recorded. A new
            // ping is sent at the front of the queue so queued work doesn't delay it; as an
            // asynchronous message, sync barriers don't hold it back.
            if (!pingPending) {
                if (stall != null) {
                    stall.finish(lastAlive);
                    stall = null;
                }
                pingPending = true;
                Message message = Message.obtain(uiHandler, ping);
                message.setAsynchronous(true);
                uiHandler.sendMessageAtFrontOfQueue(message);
                lastTick = now;
                pingSentAt = now;
                // No stall checks follow a send, since the new ping cannot have run yet.
                continue;
            }
            // Example: the ping ran at 5000, the next was sent at 5100 and is still pending at
            // 6100: stuck is 1100 ms, so a Stall starting at 5000 is created.
            long stuckMs = now - lastAlive;
            if (stuckMs >= NEAR_MISS_MS && stall == null) {
                stall = new Stall(lastAlive, pingSentAt);
            }
            // A kill is prepared once at 2000 ms, and again whenever the kind changes, for example
            // when the ad window closes during the stall or configuration changes.
            if (stuckMs >= PREPARE_MS && stall != null && (!stall.prepared || stall.kindChanged())) {
                stall.prepare(stuckMs);
            }
            // Example with kind AD and killAfterMs 3500: the first tick at 3500 ms or more stuck
            // kills. NONE never kills, and isActive() is rechecked so shutdown stops a pending
            // kill.
            if (stall != null && stall.preparedKind != Stall.NONE && stuckMs >= stall.killAtMs() && isActive()) {
                // With a debugger attached a paused main thread looks like a stall, so the stall
                // is dropped and measuring restarts from now.
                if (Debug.isDebuggerConnected()) {
                    Log.w(TAG, "Debugger attached: not killing");
                    stall.cancel();
                    lastAlive = now;
                    stall = null;
                } else {
                    stall.kill(stuckMs);
                }
            }
            lastTick = now;
        }
    }

    private static StackTraceElement[] uiThreadStack() {
        // Read from the watcher thread, so it is a snapshot of the main thread at this moment.
        StackTraceElement[] stack = Looper.getMainLooper().getThread().getStackTrace();
        if (stack != null) {
            return stack;
        }
        return new StackTraceElement[0];
    }

    // ---- statistics ----

    private static void recordStall(long stallMs, boolean inWindow, String windowNames, String frame) {
        int bucket;
        // Example: 1500 ms goes to bucket 0, 2500 ms to bucket 1 and 3200 ms to bucket 2. Stalls
        // reach here only after being tracked for at least 1000 ms.
        if (stallMs < 2000) {
            bucket = 0;
        } else if (stallMs < 3000) {
            bucket = 1;
        } else {
            bucket = 2;
        }
        synchronized (statsLock) {
            if (inWindow) {
                stallsIn[bucket]++;
            } else {
                stallsOut[bucket]++;
            }
            // A stall equal to the current longest does not replace it, so the first one is kept.
            if (stallMs > longestMs) {
                longestMs = stallMs;
                longestWindows = inWindow ? windowNames : "";
                longestFrame = frame;
            }
        }
    }

    /** Caller holds statsLock. */
    private static String statsJson() {
        // b1, b2 and b3 are buckets 0, 1 and 2 of the stall arrays.
        return "{\"b1In\":" + stallsIn[0] + ",\"b1Out\":" + stallsOut[0]
                + ",\"b2In\":" + stallsIn[1] + ",\"b2Out\":" + stallsOut[1]
                + ",\"b3In\":" + stallsIn[2] + ",\"b3Out\":" + stallsOut[2]
                + ",\"longestMs\":" + longestMs
                + ",\"longestWindows\":\"" + jsonText(longestWindows)
                + "\",\"longestFrame\":\"" + jsonText(longestFrame) + "\"}";
    }

    private static String jsonText(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes become slashes, quotes apostrophes and newlines spaces, so the text fits
        // inside a JSON string literal without escapes.
        return text.replace("\\", "/").replace("\"", "'").replace("\n", " ");
    }

    /** First frame outside the platform, or the top frame. */
    private static String interestingFrame(StackTraceElement[] stack) {
        // Example: a stack of java.lang.Thread.sleep, android.os.SystemClock.sleep, then a game
        // class's method yields that game method. Other android packages, such as android.view,
        // are not skipped.
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (!className.startsWith("java.") && !className.startsWith("dalvik.")
                    && !className.startsWith("android.os.") && !className.startsWith("com.android.internal.")
                    && !className.startsWith("jdk.")) {
                return className + "." + element.getMethodName();
            }
        }
        if (stack.length > 0) {
            return stack[0].getClassName() + "." + stack[0].getMethodName();
        }
        return "";
    }

    private static void appendStack(StringBuilder builder, StackTraceElement[] stack) {
        // At most MAX_STACK_FRAMES frames, top first.
        for (int i = 0; i < stack.length && i < MAX_STACK_FRAMES; i++) {
            builder.append("  at ").append(stack[i]).append('\n');
        }
    }

    // ---- helpers ----

    /** Value of "name=" in a report; the stack part is not searched. */
    private static String field(String report, String name) {
        // Only the key=value lines before the stack are searched, so frame text can never match;
        // the first match wins and is trimmed. Example: "generation=3\nkill_kind=ad" with name
        // generation gives "3".
        if (report == null) {
            return null;
        }
        String prefix = name + "=";
        for (String line : report.split("\n")) {
            if (line.startsWith("ui_thread_stack:")) {
                break;
            }
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static int parseInt(String text, int fallback) {
        // A null or non-numeric text gives the fallback; surrounding whitespace is ignored.
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String part(String[] parts, int index) {
        // An absent part gives an empty string, for example when a summary was cut so short that
        // it lost its windows part.
        if (index < parts.length) {
            return parts[index];
        }
        return "";
    }

    private static void postIo(Runnable runnable) {
        // Without io, that is before start() or when the off marker stopped it, the work is
        // dropped.
        Handler ioHandler = io;
        if (ioHandler != null) {
            ioHandler.post(runnable);
        }
    }

    private static String readFile(File file) {
        // A failed read returns null, which callers treat like an absent report: field() gives
        // null and parseInt() its fallback.
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                out.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Could not read " + file.getName() + ": " + e);
            return null;
        }
    }

    private static void writeFile(File file, String text) {
        // FileOutputStream replaces earlier contents; failures are logged only.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Log.e(TAG, "Could not write " + file.getName() + ": " + e);
        }
    }

    private static void writeFileAtomically(File file, String text) {
        // The text goes to a sibling temp file first and is renamed over the target, so a kill
        // mid-write leaves the old file or the new one; a failed rename leaves the temp file
        // behind.
        File tmp = new File(file.getPath() + ".tmp");
        writeFile(tmp, text);
        if (!tmp.renameTo(file)) {
            Log.e(TAG, "Could not rename " + tmp.getName());
        }
    }

    /** Counts started activities; the watcher only runs while one is visible. */
    private static final class VisibilityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * An identity set, so activities with custom equality are still counted separately; a
         * destroy without a prior stop removes the activity too, and repeated removal changes
         * nothing.
         */
        private final Set<Activity> visible = Collections.newSetFromMap(new IdentityHashMap<>());

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            visible.add(activity);
            visibleActivities = visible.size();
            // The pause file is deleted at the first visible activity, but the in-memory pause
            // lasts for the rest of this launch.
            if (anyFreezePaused && !anyPauseConsumed) {
                anyPauseConsumed = true;
                postIo(() -> anyPauseFile.delete());
            }
            // Wakes the watcher once something is visible.
            wake();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            visible.remove(activity);
            visibleActivities = visible.size();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            onActivityStopped(activity);
        }
    }

    /** One UI-thread stall, tracked by the watcher thread. */
    private static final class Stall {
        /**
         * A stall's kind: NONE means no kill, AD an ad-window kill at killAfterMs, ANY an
         * any-freeze kill at anyFreezeKillAfterMs.
         */
        static final int NONE = 0;
        static final int AD = 1;
        static final int ANY = 2;

        /**
         * The last proof of life before the stall, taken from lastAlive when the stall was
         * created.
         */
        final long startedAt;
        final List<AdWindows.Window> startWindows;
        final String windowNames;
        /**
         * Captured when tracking starts, about 1 s into the stall, and used for the frame
         * statistics; the report takes a fresh stack when it is prepared.
         */
        final StackTraceElement[] firstStack = uiThreadStack();
        boolean prepared;
        int preparedKind = NONE;
        /**
         * Counted down by the io thread once the summary and report are written; null until a kill
         * has been prepared.
         */
        CountDownLatch written;

        Stall(long startedAt, long pingSentAt) {
            this.startedAt = startedAt;
            // The windows are those AdWindows reports for the span from the last proof of life to
            // the sending of the pending ping, so a window opened during the freeze does not
            // count.
            startWindows = windows.openDuring(startedAt, pingSentAt);
            windowNames = windows.names(startWindows);
        }

        boolean inWindow() {
            // Evaluated on each call, so a stall can leave the AD kind when its windows stop being
            // live; kindChanged() relies on this.
            return !startWindows.isEmpty() && windows.anyLive(startWindows);
        }

        int currentKind() {
            // Disabled kills win over everything; an open window wins over the any-freeze kill,
            // which requires both its switch and no pause for this launch.
            if (!enabled) {
                return NONE;
            }
            if (inWindow()) {
                return AD;
            }
            if (anyFreezeEnabled && !anyFreezePaused) {
                return ANY;
            }
            return NONE;
        }

        boolean kindChanged() {
            // Only meaningful after prepare(); an unprepared stall never reports a change.
            return prepared && currentKind() != preparedKind;
        }

        long killAtMs() {
            // NONE also yields the any-freeze threshold, but the watcher never kills a NONE stall.
            if (preparedKind == AD) {
                return killAfterMs;
            }
            return anyFreezeKillAfterMs;
        }

        private String noKillReason() {
            if (!enabled) {
                return "kills off";
            }
            if (anyFreezeEnabled && anyFreezePaused) {
                return "started outside ad windows, any-freeze kill paused in this launch";
            }
            return "started outside ad windows";
        }

        /** Writes the kill report and the process state summary ahead of a possible kill. */
        void prepare(long stuckMs) {
            // Marked prepared even for NONE, so the watcher does not prepare again each tick
            // unless the kind changes.
            prepared = true;
            int kind = currentKind();
            // A report from an earlier preparation is removed first; the io queue runs in order,
            // so the delete runs before the new write below.
            if (written != null) {
                cancel();
                written = null;
            }
            preparedKind = kind;
            if (kind == NONE) {
                Log.w(TAG, "UI thread stuck " + stuckMs + " ms, " + noKillReason() + ": no kill");
                return;
            }
            // The report and summary are built on the watcher thread and only written on the io
            // thread.
            String report = buildReport(stuckMs, uiThreadStack());
            String summary = summary();
            CountDownLatch latch = new CountDownLatch(1);
            written = latch;
            Log.w(TAG, "UI thread stuck " + stuckMs + " ms, "
                    + (kind == AD ? "started inside ad window " + windowNames : "any freeze, outside ad windows")
                    + ": kill at " + killAtMs() + " ms");
            // The summary is set before the file is written, so even a kill that interrupts the
            // file write can leave a summary for the next start.
            postIo(() -> {
                setProcessStateSummary(summary);
                writeFile(killFile, report);
                latch.countDown();
            });
        }

        /** Removes the prepared report again. */
        void cancel() {
            // Only a stall that posted a report has anything to remove; the delete and the summary
            // clear run on the io thread after the earlier write.
            if (written != null) {
                postIo(() -> {
                    killFile.delete();
                    setProcessStateSummary(null);
                });
            }
        }

        void finish(long aliveAt) {
            // Example: startedAt 5000 and aliveAt 7300 record a 2300 ms stall in bucket 1; the
            // report, if any, is removed since the app recovered.
            recordStall(aliveAt - startedAt, inWindow(), windowNames, interestingFrame(firstStack));
            cancel();
        }

        void kill(long stuckMs) {
            CountDownLatch latch = written;
            // Waits at most 250 ms for the report write; the kill proceeds even if the writer
            // hasn't finished, and the next start may then rely on the summary alone.
            if (latch != null) {
                try {
                    latch.await(WRITER_WAIT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            if (preparedKind == AD) {
                // This number is only a forecast for the log: the next start decides it and may
                // restart at 1 when the generation differs.
                int killNumber = getKillCount() + 1;
                Log.e(TAG, "Killing the app: UI thread stuck " + stuckMs + " ms, freeze started inside ad window "
                        + windowNames + ". Guard kill " + killNumber + " of " + killsBeforeNoAds
                        + (killNumber >= killsBeforeNoAds ? ": ads off on this device from the next launch."
                                : ": ads stay on."));
            } else {
                Log.e(TAG, "Killing the app: UI thread stuck " + stuckMs
                        + " ms, any freeze (outside ad windows). Ads stay as they are; the next launch doesn't do an any-freeze kill.");
            }
            // Sends SIGKILL to the own process, which the next start recognises in the exit
            // history as a self kill.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        String buildReport(long stuckMs, StackTraceElement[] stack) {
            StringBuilder builder = new StringBuilder(4096);
            // Key=value lines come first and the stack last, after "ui_thread_stack:", where
            // field() stops searching.
            builder.append("generation=").append(generation)
                    .append("\nkill_kind=").append(preparedKind == AD ? "ad" : "any")
                    .append("\npid=").append(android.os.Process.myPid())
                    .append("\ntime_utc_ms=").append(System.currentTimeMillis())
                    .append("\nwindows=").append(windowNames)
                    .append("\nstall_ms_at_report=").append(stuckMs)
                    .append("\nkill_after_ms=").append(killAtMs())
                    .append("\ngrace_ms=").append(graceMs)
                    .append("\ndevice=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append("\nandroid_sdk=").append(Build.VERSION.SDK_INT)
                    .append("\nstats=");
            // The stats arrays are shared with recordStall() and takeStallStatsJson(), so they are
            // read under the same lock.
            synchronized (statsLock) {
                builder.append(statsJson()).append("\nui_thread_stack:\n");
            }
            appendStack(builder, stack);
            return builder.toString();
        }

        /** "prefix pid|generation|windows", cut to MAX_SUMMARY_BYTES of UTF-8. */
        String summary() {
            // Example: pid 1234, generation 2 and window banner give "adanr|1234|2|banner". The
            // pid and generation come first, so cutting only shortens the windows part and the
            // next start can still parse the pid.
            String summary = (preparedKind == AD ? SUMMARY_PREFIX : ANY_SUMMARY_PREFIX)
                    + android.os.Process.myPid() + "|" + generation + "|" + windowNames;
            // The first cut is by characters; the loop below then drops one more character at a
            // time until the UTF-8 form fits.
            summary = summary.length() > MAX_SUMMARY_BYTES ? summary.substring(0, MAX_SUMMARY_BYTES) : summary;
            // A character can take several bytes; the platform refuses a longer summary.
            while (summary.getBytes(StandardCharsets.UTF_8).length > MAX_SUMMARY_BYTES) {
                summary = summary.substring(0, summary.length() - 1);
            }
            return summary;
        }
    }
}
