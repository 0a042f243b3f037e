/*
 * Tracks the progress of one update run for display: reset starts a run, uLog advances phase and
 * percent while appending timestamped lines to a bounded log, fail records an error, and toJson
 * serialises it all. The methods that change or read this state are synchronized on the instance,
 * so toJson returns one consistent snapshot. The overall value maps the phase percent into that
 * phase's slice of PHASE_RANGE, and only reset ever lowers it.
 */
package com.lanranex.kiosk.bridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Thread-safe progress state for an update.
 *
 * [clock] supplies the current time in milliseconds.
 */
class UpdateState(private val clock: () -> Long = { System.currentTimeMillis() }) {

    var phase: String = "idle"            // idle|prepare|backup|download|extract|finalise|done|error
        private set
    var percent: Int = 0                  // 0..100 within the phase
        private set
    var message: String = ""
        private set
    var bytesDone: Long = 0
    var bytesTotal: Long = 0
    val log = ArrayDeque<String>()        // bounded
    // Run start in seconds since the epoch, with the millisecond fraction kept.
    var startedAt: Double? = null
        private set
    var version: String? = null
        private set
    var error: String? = null
        private set

    // Overall 0..100 across all phases (per-phase ranges), so the bar
    // never drops mid-run.
    var overall: Int = 0
        private set
    var labelAr: String = ""
        private set
    var labelEn: String = ""
        private set

    @Synchronized
    fun reset(version: String) {
        phase = "prepare"
        percent = 0
        message = ""
        bytesDone = 0
        bytesTotal = 0
        log.clear()
        startedAt = clock().toDouble() / 1000.0
        this.version = version
        error = null
        overall = 0
        // The non-null assertions hold because "prepare" is a key in both label maps.
        labelAr = PHASE_LABEL_AR["prepare"]!!
        labelEn = PHASE_LABEL_EN["prepare"]!!
    }

    @Synchronized
    fun uLog(msg: String, phase: String? = null, percent: Int? = null) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(clock()))
        if (phase != null) this.phase = phase
        // Out-of-range percents are clamped, so 150 is stored as 100.
        if (percent != null) this.percent = percent.coerceIn(0, 100)
        this.message = msg
        // Taking the max keeps the bar from moving back: after download at 50% (overall 44), a
        // later download report at 10% maps to 24 and leaves 44 in place.
        this.overall = max(overall, overallFor(this.phase, this.percent))
        // Phases missing from the label maps get empty labels rather than failing.
        labelAr = PHASE_LABEL_AR[this.phase] ?: ""
        labelEn = PHASE_LABEL_EN[this.phase] ?: ""
        log.addLast("$ts  $msg")
        // Drops the oldest lines so at most LOG_MAX entries remain.
        while (log.size > LOG_MAX) log.removeFirst()
    }

    @Synchronized
    fun fail(msg: String) {
        this.error = msg
        // Percent is left as it was, and because error has no range, overall stays where the run
        // stopped.
        uLog("ERROR: $msg", phase = "error")
    }

    // Maps a phase's percent onto that phase's slice of the overall bar;
    // phases without a range keep the current overall value.
    private fun overallFor(phase: String, percent: Int): Int {
        val (lo, hi) = PHASE_RANGE[phase] ?: return overall
        val p = percent.coerceIn(0, 100)
        // Integer arithmetic truncates: extract at 33% gives 68 + 22*33/100 = 68 + 7 = 75.
        return lo + (hi - lo) * p / 100
    }

    /** Serialised progress snapshot as JSON. */
    @Synchronized
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject().apply {
        put("phase", phase)
        put("percent", percent)
        put("message", message)
        put("bytesDone", bytesDone)
        put("bytesTotal", bytesTotal)
        put("log", JSONArray(log.toList()))
        // JSONObject.NULL keeps the key present with a JSON null, since org.json removes a key
        // that is put with a plain null.
        put("startedAt", startedAt ?: JSONObject.NULL)
        put("version", version ?: JSONObject.NULL)
        put("error", error ?: JSONObject.NULL)
        put("overall", overall)
        put("labelAr", labelAr)
        put("labelEn", labelEn)
    }.toString()

    companion object {
        // Maximum number of retained log lines.
        const val LOG_MAX = 120

        // The slices run without gaps from 0 to 99, done pins the bar at 100, and error maps to
        // null so the bar freezes.
        val PHASE_RANGE: Map<String, Pair<Int, Int>?> = mapOf(
            "idle" to (0 to 0),
            "prepare" to (0 to 6),
            "backup" to (6 to 20),
            "download" to (20 to 68),
            "extract" to (68 to 90),
            "finalise" to (90 to 99),
            "done" to (100 to 100),
            "error" to null,
        )

        val PHASE_LABEL_AR: Map<String, String> = mapOf(
            "idle" to "في الانتظار",
            "prepare" to "جارِ التحضير",
            "backup" to "جارِ حفظ نسخة احتياطية",
            "download" to "جارِ التحميل",
            "extract" to "جارِ فك الضغط",
            "finalise" to "جارِ الإنهاء",
            "done" to "تمّ التحديث بنجاح",
            "error" to "حدث خطأ",
        )

        val PHASE_LABEL_EN: Map<String, String> = mapOf(
            "idle" to "Waiting",
            "prepare" to "Preparing",
            "backup" to "Backing up",
            "download" to "Downloading",
            "extract" to "Extracting",
            "finalise" to "Finalising",
            "done" to "Complete",
            "error" to "Error",
        )
    }
}
