package com.lanranex.kiosk.bridge

import org.json.JSONObject

/**
 * Runtime evidence about the page, the bridge and the watchdog, reported as
 * JSON by [toJson].
 */
class Diagnostics(private val clock: () -> Long = System::currentTimeMillis) {

    /** Result of the last boot self-test run. Null until one has run. */
    @Volatile
    var selfTest: JSONObject? = null

    /** When the page last loaded. 0 = not yet. */
    @Volatile
    var pageLoadedAt = 0L

    /** The page's own clock, as text — so it can be shown verbatim. */
    @Volatile
    var jsClock: String? = null

    /** When the page last reported its clock. */
    @Volatile
    var jsAliveAt = 0L

    /** Watchdog reloads since start. */
    @Volatile
    var watchdogReloads = 0

    /** Renderer crashes since start. */
    @Volatile
    var rendererCrashes = 0

    /** Last JS error reported by the page. */
    @Volatile
    var lastJsError: String? = null

    /** When the main app was last seen. */
    @Volatile
    var mainAppSeenAt = 0L

    @Volatile
    var bridgeBound = false

    @Volatile
    var bridgePort = 0

    /**
     * Taken from the injected clock at construction, so uptime follows whatever clock was
     * supplied.
     */
    val startedAt = clock()

    fun uptimeMs(): Long = clock() - startedAt

    /** Seconds since the page last reported; -1 if it never has. */
    fun jsStaleSeconds(): Long = if (jsAliveAt == 0L) -1 else (clock() - jsAliveAt) / 1000

    /** True when the main app was seen within the last [withinMin] minutes. */
    fun mainAppRecentlySeen(withinMin: Double): Boolean =
        mainAppSeenAt != 0L && (clock() - mainAppSeenAt) / 60_000.0 <= withinMin

    /**
     * Each field is read separately, so one report may mix values written at slightly different
     * moments.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("uptimeSeconds", uptimeMs() / 1000)
        put("bridgeBound", bridgeBound)
        put("bridgePort", bridgePort)
        put("pageLoaded", pageLoadedAt > 0)
        put("jsClock", jsClock ?: JSONObject.NULL)
        put("jsStaleSeconds", jsStaleSeconds())
        put("watchdogReloads", watchdogReloads)
        put("rendererCrashes", rendererCrashes)
        put("lastJsError", lastJsError ?: JSONObject.NULL)
        put("selfTest", selfTest ?: JSONObject.NULL)
        // Uses the same -1 "never seen" convention as jsStaleSeconds.
        put("mainAppSeenSecondsAgo", if (mainAppSeenAt == 0L) -1 else (clock() - mainAppSeenAt) / 1000)
        // A bridge on any port other than 5000 is the backup process, where
        // page liveness and the self-test are not observable.
        if (bridgePort != 0 && bridgePort != 5000) {
            put("process", "backup")
            put(
                "note",
                "page liveness and the boot self-test are only observable in the MAIN " +
                    "process — ask 127.0.0.1:5000/diagnostics for those"
            )
        } else {
            // Also reached when bridgePort is 0, before any port is bound.
            put("process", "main")
        }
    }

    companion object {
        /**
         * One process-wide instance on the wall clock.
         */
        val shared = Diagnostics()

        /**
         * Difference in seconds between the page's H:mm:ss and the device's
         * clock, taken as the shorter way around the day so midnight isn't a
         * 24-hour gap. Null when [pageClock] won't parse.
         */
        fun clockDriftSeconds(pageClock: String?, deviceSecondsOfDay: Int): Int? {
            // The hour may be one digit, so "5:03:09" parses. Surrounding whitespace is ignored.
            val m = Regex("""^(\d{1,2}):(\d{2}):(\d{2})$""").find((pageClock ?: "").trim())
                ?: return null
            val (h, mi, s) = m.destructured
            val hh = h.toInt(); val mm = mi.toInt(); val ss = s.toInt()
            // The pattern alone would accept 99:99:99, so each field is range-checked.
            if (hh > 23 || mm > 59 || ss > 59) return null
            val page = hh * 3600 + mm * 60 + ss
            val raw = kotlin.math.abs(page - deviceSecondsOfDay)
            // Page 23:59:50 is 86390 and device 00:00:10 is 10, giving a raw difference of 86380.
            // The result is 86400 - 86380 = 20 seconds.
            return minOf(raw, 86400 - raw)
        }
    }
}
