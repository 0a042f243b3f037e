package com.lanranex.kiosk

import android.content.Context
import android.util.Log
import com.lanranex.kiosk.bridge.BridgePaths
import com.lanranex.kiosk.bridge.CalendarReader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Turns the TV's screen off after Isha and wakes it again for Fajr.
 *
 * Window: [Isha + 25min, next Fajr − 30min].
 *
 * Recomputed from (config, clock) on every tick — a missed tick is
 * self-healing, nothing to persist.
 */
object SleepScheduler {

    private const val TAG = "LanranexSleep"
    private const val SLEEP_AFTER_ISHA_MIN = 25
    private const val WAKE_BEFORE_FAJR_MIN = 30

    private val TIME = Regex("""\d{2}:\d{2}""")

    private var executor: ScheduledExecutorService? = null
    @Volatile private var enabled = false
    @Volatile private var pageTimes: PageTimes? = null
    @Volatile private var sleeping = false

    @Synchronized
    fun start(context: Context, paths: BridgePaths) {
        if (executor != null) return
        val e = Executors.newSingleThreadScheduledExecutor()
        // Every 5 min, first tick after 1 min.
        e.scheduleAtFixedRate({ tick(paths) }, 60, 300, TimeUnit.SECONDS)
        executor = e
    }

    private fun tick(paths: BridgePaths) {
        val commander = KioskBus.commander ?: return
        commander.evalJs(PROBE_JS) { raw ->
            // Page answers "flag|todayFajr|todayIsha|tomorrowFajr", or "0" on error.
            val parts = (raw ?: "").trim().trim('"').split('|')
            enabled = parts.firstOrNull() == "1"
            pageTimes = if (parts.size >= 4) PageTimes(parts[1], parts[2], parts[3]) else null
            applyState(paths)
        }
    }

    private fun applyState(paths: BridgePaths) {
        val commander = KioskBus.commander ?: return
        if (!enabled) {
            if (sleeping) { sleeping = false; commander.setSleeping(false) }
            return
        }
        val shouldSleep = inSleepWindow(paths, Date(), pageTimes)
        if (shouldSleep != sleeping) {
            sleeping = shouldSleep
            Log.i(TAG, if (shouldSleep) "entering after-Isha sleep" else "waking for Fajr")
            commander.setSleeping(shouldSleep)
        }
    }

    /**
     * True while "now" is inside the sleep window. `pageTimes` (what the masjid
     * page itself resolved) is preferred; calendar.js is the fallback.
     */
    @JvmOverloads
    fun inSleepWindow(paths: BridgePaths, now: Date, page: PageTimes? = null): Boolean {
        val cal = File(paths.masjidRoot, "js/calendar.js")
        val fmt = SimpleDateFormat("dd/MM", Locale.US)
        val todayCal = Calendar.getInstance().apply { time = now }
        val tomorrowCal = (todayCal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
        val todayTimes = CalendarReader.timesFor(cal, fmt.format(now))
        val tomorrowTimes = CalendarReader.timesFor(cal, fmt.format(tomorrowCal.time))

        val isha     = page?.todayIsha?.takeIf { isEvening(it) }    ?: todayTimes?.isha
        val todayFajr = page?.todayFajr?.takeIf { isTime(it) }      ?: todayTimes?.fajr
        val nextFajr = page?.tomorrowFajr?.takeIf { isTime(it) }    ?: tomorrowTimes?.fajr

        val sleepStart = isha?.let { at(todayCal, it, SLEEP_AFTER_ISHA_MIN) } ?: return false
        val wakeTime   = nextFajr?.let { at(tomorrowCal, it, -WAKE_BEFORE_FAJR_MIN) } ?: return false
        // Before today's Fajr − 30 min the screen is still asleep from last night.
        val earlyMorning = todayFajr?.let { at(todayCal, it, -WAKE_BEFORE_FAJR_MIN) } ?: return false

        val t = now.time
        return (t in sleepStart until wakeTime) ||
               (t < earlyMorning)
    }

    private fun isTime(s: String): Boolean = TIME.matches(s)
    private fun isEvening(s: String): Boolean {
        if (!isTime(s)) return false
        val h = s.substring(0, 2).toInt()
        return h >= 12
    }

    /** Epoch millis of HH:MM on the same calendar day as [day], plus [offsetMin]. */
    private fun at(day: Calendar, hhmm: String?, offsetMin: Int): Long? {
        val m = Regex("""(\d{2}):(\d{2})""").find(hhmm ?: return null) ?: return null
        val c = day.clone() as Calendar
        c.set(Calendar.HOUR_OF_DAY, m.groupValues[1].toInt())
        c.set(Calendar.MINUTE, m.groupValues[2].toInt())
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis + offsetMin * 60_000L
    }

    data class PageTimes(val todayFajr: String, val todayIsha: String, val tomorrowFajr: String)

    // Reads the sleep preference from localStorage and the page's prayer-time
    // globals: todayPrayers[2] = Fajr, todayPrayers[8] = Isha,
    // tomorrowPrayers[2] = tomorrow's Fajr.
    private const val PROBE_JS =
        "(function(){try{var s=JSON.parse(localStorage.getItem('JARRAR'));" +
        "var on=(s&&s.preferencesList&&s.preferencesList.indexOf('tvSleepAfterIsha')>-1)?'1':'0';" +
        "var tp=(typeof todayPrayers!=='undefined'&&todayPrayers)||[];" +
        "var tm=(typeof tomorrowPrayers!=='undefined'&&tomorrowPrayers)||[];" +
        "return on+'|'+(tp[2]||'')+'|'+(tp[8]||'')+'|'+(tm[2]||'')}catch(e){return '0'}})()"
}
