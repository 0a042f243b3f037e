package com.lanranex.kiosk

import com.lanranex.kiosk.bridge.BridgePaths
import com.lanranex.kiosk.bridge.EventLog
import java.util.Date

/**
 * Catches a box that lost its clock (no RTC battery, no network at boot). The last good device time is kept in
 * [BridgePaths.clockFile]; a device clock earlier than that at bridge start means the clock is wrong.
 */
object ClockGuard {

    /** True from a detected clock loss until an admin sets the time. */
    @Volatile var wrongClock = false
        private set

    /** At bridge start: a clock behind the recorded time is wrong, and is put back to that time. */
    fun check(paths: BridgePaths, facade: AndroidSystemFacade, now: Long = System.currentTimeMillis()) {
        val recorded = try { paths.clockFile.readText().trim().toLong() } catch (e: Exception) { null }
        if (recorded == null || now >= recorded) {
            record(paths, now)
            return
        }
        wrongClock = true
        EventLog.shared.warn("clock", "device clock ${Date(now)} is behind the last good time ${Date(recorded)} — setting it back")
        // Not a correction: the flag stays until an admin sets the time.
        facade.setTimeMillis(recorded)
    }

    /** Keep [now] as the last good time; nothing is recorded while the clock is wrong. */
    fun record(paths: BridgePaths, now: Long = System.currentTimeMillis()) {
        if (wrongClock) return
        try {
            paths.clockFile.parentFile?.mkdirs()
            paths.clockFile.writeText(now.toString())
        } catch (e: Exception) {}
    }

    /** The time was set by an admin: the clock is right again. */
    fun clockCorrected() {
        if (wrongClock) EventLog.shared.info("clock", "time set — clock no longer wrong")
        wrongClock = false
    }
}
