package com.lanranex.kiosk

import android.content.Context
import android.util.Log
import com.lanranex.kiosk.bridge.Diagnostics
import com.lanranex.kiosk.bridge.EventLog
import com.lanranex.kiosk.bridge.WatchdogPolicy
import org.json.JSONTokener
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Kiosk self-heal. Once a minute it asks the page for its clock (`window.currentTime`) and path,
 * and lets [WatchdogPolicy] decide: a stale page clock gets a reload, a page still frozen after a
 * reload or a renderer that stops answering gets a WebView rebuild, and a missing kiosk activity
 * is brought back to the front.
 *
 * State lives in Diagnostics.
 */
object KioskWatchdog {

    private const val TAG = "LanranexWatchdog"
    private const val PROBE_JS =
        "(function(){try{return (window.currentTime||'')+'|'+(location.pathname||'')}catch(e){return '|'}})()"
    private const val PROBE_TIMEOUT_MS = 15_000L

    /**
     * Never cleared, so start() installs the executor only once per process.
     */
    private var executor: ScheduledExecutorService? = null
    private val policy = WatchdogPolicy()

    /** Start the checker: first tick after 3 minutes, then every minute. Safe to call more than once. */
    @Synchronized
    fun start(context: Context, diagnostics: Diagnostics = Diagnostics.shared) {
        if (executor != null) return
        // The application context keeps the long-lived scheduled task from holding an activity.
        val app = context.applicationContext
        executor = Executors.newSingleThreadScheduledExecutor().apply {
            // This runs at a fixed rate on one thread. A slow tick delays the next one but never
            // overlaps it, and the probe alone can wait 15 s.
            scheduleAtFixedRate(
                { safeTick(app, diagnostics) }, 180L,
                60L, TimeUnit.SECONDS
            )
        }
    }

    /**
     * An exception escaping a scheduled task cancels all later runs, so every tick is wrapped
     * here.
     */
    private fun safeTick(context: Context, diagnostics: Diagnostics) {
        try {
            tick(context, diagnostics)
        } catch (e: Exception) {
            // Log a failed tick so it does not go unnoticed.
            Log.e(TAG, "watchdog tick failed", e)
        }
    }

    private fun tick(context: Context, diagnostics: Diagnostics) {
        // Read once so the null check and the later reload or restart calls act on the same
        // commander.
        val commander = KioskBus.commander
        val now = System.currentTimeMillis()

        val probe = if (commander == null) {
            // No kiosk body to probe.
            WatchdogPolicy.Probe(kioskPresent = false, probeAnswered = false, onKioskPage = false, driftSec = null)
        } else {
            val answer = evalWithTimeout(commander)
            // A commander exists but gave no answer within PROBE_TIMEOUT_MS.
            if (answer == null) {
                WatchdogPolicy.Probe(kioskPresent = true, probeAnswered = false, onKioskPage = false, driftSec = null)
            } else {
                // Answer shape: "<time>|<pathname>".
                val time = answer.substringBefore('|').trim()
                // Without a '|' the path is empty, so onKioskPage is false, and the time part is
                // the whole answer.
                val path = answer.substringAfter('|', "")

                var drift: Int? = null
                // An unparsable page clock gives null: drift stays null and neither jsClock nor
                // jsAliveAt changes. A drift of 151 s is still recorded but does not refresh
                // jsAliveAt.
                Diagnostics.clockDriftSeconds(time, secondsOfDay(now))?.let { d ->
                    drift = d
                    diagnostics.jsClock = time
                    // Only a page whose clock is close to the device's counts as alive.
                    if (d <= WatchdogPolicy.DEFAULT_STALE_SEC) diagnostics.jsAliveAt = now
                }

                WatchdogPolicy.Probe(
                    kioskPresent = true,
                    probeAnswered = true,
                    onKioskPage = path.endsWith("lanranex.html"),
                    driftSec = drift
                )
            }
        }

        when (policy.decide(probe, now)) {
            WatchdogPolicy.Action.NONE -> { /* healthy, or inside a grace period */ }

            WatchdogPolicy.Action.RELOAD -> {
                note(diagnostics, "page clock stale (${probe.driftSec}s behind the device) — reloading")
                commander?.reloadHard()
                // Tells the policy an action ran at this tick, which is where its grace period
                // counts from.
                policy.actionTaken(now)
                diagnostics.watchdogReloads += 1
            }

            WatchdogPolicy.Action.RESTART_ACTIVITY -> {
                // Rebuild the WebView: still frozen after a reload, or the renderer stopped answering.
                note(
                    diagnostics,
                    if (probe.probeAnswered) "page still frozen after a reload — rebuilding the WebView"
                    else "renderer stopped answering — rebuilding the WebView"
                )
                commander?.restartKiosk()
                policy.actionTaken(now)
                diagnostics.watchdogReloads += 1 // one metric for every self-heal the watchdog did
            }

            WatchdogPolicy.Action.RELAUNCH_KIOSK -> {
                note(diagnostics, "kiosk activity gone — bringing it back to the front")
                // Relaunches are not counted in watchdogReloads.
                KioskLauncher.bringToFront(context, "watchdog")
                policy.actionTaken(now)
            }
        }
    }

    private fun note(diagnostics: Diagnostics, message: String) {
        Log.w(TAG, message)
        EventLog.shared.warn("watchdog", message)
    }

    /** Ask the page a question and wait a bounded time for its answer. null = it did not answer. */
    private fun evalWithTimeout(commander: Commander): String? {
        // The latch orders the callback's write of answer before the read after await. A callback
        // arriving after the timeout writes a value nobody reads.
        val latch = CountDownLatch(1)
        var answer: String? = null
        try {
            commander.evalJs(PROBE_JS) { raw ->
                answer = raw
                latch.countDown()
            }
        } catch (e: Exception) {
            return null
        }
        if (!latch.await(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return null

        val raw = answer ?: return null
        // The literal text null means the script produced no value.
        if (raw == "null") return null
        // The result arrives JSON-encoded; unwrap it.
        return try {
            JSONTokener(raw).nextValue() as? String
        } catch (e: Exception) {
            // Text JSONTokener cannot parse is used with its surrounding quotes stripped. A parsed
            // non-string value becomes null.
            raw.trim('"')
        }
    }

    /**
     * Uses local time in the device's default zone. For example, 13:05:07 gives 13*3600 + 5*60 + 7
     * = 47107.
     */
    private fun secondsOfDay(millis: Long): Int {
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        return c.get(Calendar.HOUR_OF_DAY) * 3600 +
            c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)
    }
}
