/*
 * Plain JVM tests of the bridge's rules, all rooted in a fresh temporary directory. BridgePaths
 * maps legacy and outside paths into its tree. CalendarApi turns a fetched yearly answer into the
 * Jarrar calendar files that CalendarFiles validates and CalendarReader reads. WatchdogPolicy
 * picks an action from probe results and elapsed milliseconds, and UpdateManager rolls back or
 * keeps a pending web UI update. Time and the network are injected as lambdas and system calls go
 * through a recording proxy, so each step is deterministic.
 */
package com.lanranex.kiosk.bridge

import com.lanranex.kiosk.bridge.WatchdogPolicy.Action
import com.lanranex.kiosk.bridge.WatchdogPolicy.Probe
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the bridge's jobs rest on: file layout, calendar, page watchdog and update watchdog. */
class BridgeRulesTest {

    /**
     * The root is canonical because File equality compares path strings, and the results below are
     * compared with paths built from it.
     */
    private val root = Files.createTempDirectory("bridge").toFile().canonicalFile
    private val paths = BridgePaths(root)
    private fun masjid(rel: String) = File(paths.masjidRoot, rel)

    @Test
    fun legacyLocationsAreRemappedAndInstallPathsConfined() {
        // Both Unix and Windows legacy Masjid locations land under masjidRoot and keep the part
        // after Masjid.
        assertEquals(masjid("js/x.js"), paths.remap("/var/www/html/Masjid/js/x.js"))
        assertEquals(masjid("js/x.js"),
            paths.remap("C:\\Windows\\System32\\config\\systemprofile\\AppData\\Local\\Microsoft\\Masjid\\js\\x.js"))
        // /boot/lanranex.txt maps to the login file, while other /boot paths keep their tail under
        // bootDir.
        assertEquals(paths.loginFile, paths.remap("/boot/lanranex.txt"))
        assertEquals(File(paths.bootDir, "conf/a.txt"), paths.remap("/boot/conf/a.txt"))
        assertEquals(masjid("index.html"), paths.remap("/index.html"))
        // Dot-dot segments cannot climb out: the path still lands inside masjidRoot and keeps only
        // its last name.
        assertEquals(masjid("passwd"), paths.remap("/var/www/html/Masjid/../../../etc/passwd"))
        // A sibling directory whose name merely starts with the root's name is not treated as
        // inside it, so the file still lands in masjidRoot.
        assertEquals(masjid("a.txt"), paths.remap("../../${root.name}-old/a.txt"))

        // Current-directory segments are collapsed. Parent steps, absolute and drive paths, blank
        // input and null all give null.
        assertEquals(masjid("js/a.js"), paths.safeInstallPath("js/./a.js"))
        for (escape in listOf("../a", "js/../../a", "/etc/passwd", "C:/x", " ", null)) assertNull(escape, paths.safeInstallPath(escape))
    }

    @Test
    fun calendarRowsAndPreviewFromTheApisAnswer() {
        // Timings carry a zone suffix in parentheses, which the rows must drop.
        fun day(date: String, weekday: String, fajr: String) = JSONObject()
            .put("timings", JSONObject().put("Fajr", "$fajr (+03)").put("Sunrise", "06:45 (+03)").put("Imsak", "05:10 (+03)")
                .put("Dhuhr", "12:05 (+03)").put("Asr", "15:05 (+03)").put("Maghrib", "17:25 (+03)").put("Isha", "18:45 (+03)"))
            .put("date", JSONObject().put("gregorian", JSONObject().put("date", date).put("weekday", JSONObject().put("en", weekday))))
        val answer = JSONObject().put("data", JSONObject()
            .put("12", JSONArray().put(day("17-12-2026", "Thursday", "05:20")))
            .put("2", JSONArray().put(day("01-02-2026", "Sunday", "05:15")))).toString()
        var asked = ""
        val noon = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-17 12:00")!!.time
        // The fetch lambda records the requested URL and returns the canned answer. The clock is
        // fixed at noon on the December row's day, which chooses the year and the preview day.
        val api = CalendarApi(paths, { asked = it; answer }, { noon })

        // The five offsets fill slots two, four, five, six and eight of the nine tune values, with
        // zeros elsewhere: 1 to 5 become 0,1,0,2,3,4,0,5,0.
        val rows = api.downloadApiCalendar("Amman", "Jordan", listOf("1", "2", "3", "4", "5"), "4", "download")
        assertEquals("https://api.aladhan.com/v1/calendarByCity/2026?city=Amman&country=Jordan&method=4&tune=0,1,0,2,3,4,0,5,0", asked)
        // Rows come out in date order even though month 12 appears first in the answer. Dashes
        // become slashes, Sunrise is renamed Shuruq and the suffix is gone.
        assertEquals("var Jarrar = [{'Date': '01/02/2026', 'Day': 'Sunday', 'Fajr': '05:15', 'Shuruq': '06:45', " +
            "'Imsak': '05:10', 'Dhuhr': '12:05', 'Asr': '15:05', 'Maghrib': '17:25', 'Isha': '18:45'}, " +
            "{'Date': '17/12/2026', 'Day': 'Thursday', 'Fajr': '05:20', 'Shuruq': '06:45', " +
            "'Imsak': '05:10', 'Dhuhr': '12:05', 'Asr': '15:05', 'Maghrib': '17:25', 'Isha': '18:45'}]", rows.body)
        // A download writes the same text to the main and the safe-mode file. The reader then
        // finds the day's Fajr and Isha by its day/month key.
        assertEquals(rows.body, CalendarFiles.main(paths).readText())
        assertEquals(rows.body, CalendarFiles.safemode(paths).readText())
        assertEquals(CalendarReader.DayTimes("05:20", "18:45"), CalendarReader.timesFor(CalendarFiles.main(paths), "17/12"))

        // Preview answers the row for the clock's day as a JSON object with the same keys.
        val preview = api.downloadApiCalendar("Amman", "Jordan", listOf("1", "2", "3", "4", "5"), "4", "preview")
        assertEquals("application/json", preview.mime)
        assertEquals("""{"Fajr":"05:20","Shuruq":"06:45","Imsak":"05:10","Dhuhr":"12:05","Asr":"15:05","Maghrib":"17:25","Isha":"18:45"}""",
            preview.body)
        // All-zero offsets in list mode answer the text false.
        assertEquals("false", api.downloadApiCalendar("Amman", "Jordan", listOf("0", "0", "0", "0", "0"), "4", "list").body)
    }

    @Test
    fun aCalendarFileIsAWholeClosedYearAndAPlaceholderNeverOverwritesSafeMode() {
        val f = File(root, "calendar.js")
        val row = "{'Date': '01/01/2026', 'Fajr': '05:20', 'Isha': '18:45'}, "
        // problem returns null for an acceptable file and otherwise a reason. Each bad case below
        // trips a different check.
        fun problem(text: String) = CalendarFiles.problem(f.apply { writeText(text) })
        assertEquals("only 1 bytes — the download was cut short", problem("x"))
        assertEquals("does not define Jarrar = [ ... ]", problem("var Other = [" + row.repeat(400) + "]"))
        assertEquals("truncated — the array is never closed", problem("var Jarrar = [" + row.repeat(400)))
        // The 2000 spaces lift the length past the size check, so the row count is what fails. 365
        // rows pass the 300 minimum.
        assertEquals("only 50 rows, expected at least 300", problem("var Jarrar = [" + row.repeat(50) + " ".repeat(2000) + "]"))
        assertNull(problem("var Jarrar = [" + row.repeat(365) + "]"))

        // Both files first hold a one-row calendar. Main is then replaced with a placeholder whose
        // times are 00:00, and reconcile must answer false and leave safe mode as it was.
        CalendarFiles.writeBoth(paths, "var Jarrar = [$row]")
        CalendarFiles.main(paths).writeText("var Jarrar = [{'Date': '01/01/2026', 'Fajr': '00:00', 'Isha': '00:00'}]")
        assertFalse(CalendarFiles.reconcile(paths))
        assertEquals("var Jarrar = [$row]", CalendarFiles.safemode(paths).readText())
    }

    @Test
    fun pageWatchdogReloadsThenRebuildsAndBringsAGoneKioskBack() {
        val stale = Probe(kioskPresent = true, probeAnswered = true, onKioskPage = true, driftSec = 151)
        val policy = WatchdogPolicy()
        // Drift must exceed 150 seconds: 150 gives NONE and 151 gives RELOAD.
        assertEquals(Action.NONE, policy.decide(stale.copy(driftSec = 150), 0))
        assertEquals(Action.RELOAD, policy.decide(stale, 0))
        // After an action at 0, nothing is done one minute later. By five minutes, the still-stale
        // page escalates to restarting the activity.
        policy.actionTaken(0)
        assertEquals(Action.NONE, policy.decide(stale, 60_000))
        assertEquals(Action.RESTART_ACTIVITY, policy.decide(stale, 300_000))

        val silent = WatchdogPolicy()
        val noAnswer = Probe(kioskPresent = true, probeAnswered = false, onKioskPage = false, driftSec = null)
        // An unanswered probe is tolerated at first, but the activity is restarted after a minute.
        assertEquals(Action.NONE, silent.decide(noAnswer, 0))
        assertEquals(Action.RESTART_ACTIVITY, silent.decide(noAnswer, 60_000))
        // On another page (an admin's), silence is tolerated far longer.
        assertEquals(Action.NONE, silent.decide(noAnswer.copy(probeAnswered = true), 120_000))
        // Having seen an answer at 120 s, unanswered probes every minute from 180 s up to 1,800 s
        // all give NONE.
        repeat(28) { assertEquals(Action.NONE, silent.decide(noAnswer, 180_000L + it * 60_000)) }

        val gone = WatchdogPolicy()
        val missing = Probe(kioskPresent = false, probeAnswered = false, onKioskPage = false, driftSec = null)
        // A missing kiosk is relaunched once four minutes pass: 239 s is still NONE, and 240 s
        // relaunches it.
        assertEquals(Action.NONE, gone.decide(missing, 0))
        assertEquals(Action.NONE, gone.decide(missing, 239_000))
        assertEquals(Action.RELAUNCH_KIOSK, gone.decide(missing, 240_000))

        // The drift wraps across midnight: 23:59:50 against 10 gives 20 rather than almost a day.
        // An hour of 24 is rejected as null.
        assertEquals(20, Diagnostics.clockDriftSeconds("23:59:50", 10))
        assertNull(Diagnostics.clockDriftSeconds("24:00:00", 10))
    }

    @Test
    fun anUnconfirmedUpdateIsRolledBackAndBlamedOnlyWhenThePageRan() {
        for (rel in listOf("index.html", "lanranex.html", "js/jarrar.js", "css/jarrar.css")) {
            masjid(rel).apply { parentFile.mkdirs(); writeText("v1") }
        }
        paths.clientVersionFile.writeText("1.0\n")
        val restarts = mutableListOf<String>()
        // The proxy implements SystemFacade by recording each called method's name. It returns
        // true for Boolean methods and null otherwise.
        val facade = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SystemFacade::class.java)) { _, m, _ ->
            restarts.add(m.name)
            if (m.returnType == Boolean::class.javaPrimitiveType) true else null
        } as SystemFacade
        var now = 1_800_000_000_000L
        var pageRan = true
        // Both clocks derive from now, the monotonic one in nanoseconds, so advancing now moves
        // them together. mainAppRecentlySeen reports whether the page ran.
        val updates = UpdateManager(paths, facade, UpdateState(), clock = { now }, mono = { now * 1_000_000 },
            mainAppRecentlySeen = { pageRan })
        // Simulates an update in progress: the current tree is backed up and lanranex.html gets
        // the new version as its text. The pending marker records both versions, a start time in
        // seconds and the pending phase.
        fun pendingUpdate(version: String) {
            paths.masjidRoot.copyRecursively(paths.clientBackup, overwrite = true)
            masjid("lanranex.html").writeText(version)
            paths.pendingMarker.writeText(JSONObject().put("version", version).put("previousVersion", "1.0")
                .put("startedAt", now / 1000.0).put("phase", "pending").toString())
        }

        pendingUpdate("2.0")
        // At 14 minutes the update is still awaited. At 16, the unconfirmed update is rolled back
        // from the backup, its version is blocked and the kiosk is restarted once.
        now += 14 * 60_000L
        updates.watchdogTick()
        assertEquals("2.0", masjid("lanranex.html").readText())
        now += 2 * 60_000L
        updates.watchdogTick()
        assertEquals("v1", masjid("lanranex.html").readText())
        assertEquals(listOf("2.0"), updates.blockedVersions())
        assertEquals(listOf("restartKiosk"), restarts)

        // Where the page never ran, the version is reverted once without blame, then left installed.
        pageRan = false
        pendingUpdate("3.0")
        now += 16 * 60_000L
        updates.watchdogTick()
        // On the first try without the page running, the update is rolled back after 16 minutes
        // but not blocked.
        assertEquals("v1", masjid("lanranex.html").readText())
        pendingUpdate("3.0")
        now += 16 * 60_000L
        updates.watchdogTick()
        // On the second try it is left installed and its marker removed. Only 2.0 stays blocked,
        // and the status records one attempt for 3.0.
        assertEquals("3.0", masjid("lanranex.html").readText())
        assertFalse(paths.pendingMarker.exists())
        assertEquals(listOf("2.0"), updates.blockedVersions())
        assertTrue(updates.updateStatusJson().contains("\"3.0\":{\"count\":1"))

        // reset starts a fresh update in the prepare phase.
        val progress = UpdateState().apply { reset("4.0") }
        assertEquals("prepare", progress.phase)
    }
}
