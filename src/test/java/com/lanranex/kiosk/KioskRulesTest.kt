/*
 * Plain JVM tests, run without the Robolectric runner, of two rules that need no device: how
 * AssetInstaller orders client version strings and decides whether to install the bundled web UI,
 * and how SleepScheduler decides whether a moment falls in the TV sleep window. The sleep checks
 * write a small calendar.js under a temporary BridgePaths root, and some also pass page-reported
 * times.
 */
package com.lanranex.kiosk

import com.lanranex.kiosk.SleepScheduler.PageTimes
import com.lanranex.kiosk.bridge.BridgePaths
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the bundled web UI install and of the TV sleep window. */
class KioskRulesTest {

    @Test
    fun clientVersionsCompareBySegmentAndDecideTheInstall() {
        // Versions compare segment by segment: 10 beats 9 numerically, a missing segment equals 0,
        // letter segments still order, and null sorts below any version.
        assertTrue(AssetInstaller.compareClientVersions("1.10", "1.9") > 0)
        assertEquals(0, AssetInstaller.compareClientVersions("1.0", "1"))
        assertTrue(AssetInstaller.compareClientVersions("1.0.b", "1.0.a") > 0)
        assertTrue(AssetInstaller.compareClientVersions(null, "0") < 0)

        // With no install present the answer is yes even when all four versions match. With one
        // present, equal first and second versions give no install. A lower first version installs
        // with 0.9 as the third argument but not with 2.0. A null first version installs, while
        // "old" with debug off does not.
        assertTrue(AssetInstaller.shouldInstall("1.0", "1.0", "1.0", "1.0", installPresent = false))
        assertFalse(AssetInstaller.shouldInstall("1.0", "1.0", "0.9", "1.0", installPresent = true))
        assertFalse(AssetInstaller.shouldInstall("0.9", "1.0", "2.0", "1.0", installPresent = true))
        assertTrue(AssetInstaller.shouldInstall("0.9", "1.0", "0.9", "1.0", installPresent = true))
        assertTrue(AssetInstaller.shouldInstall(null, "1.0", "1.0", "1.0", installPresent = true))
        assertFalse(AssetInstaller.shouldInstall("old", "1.0", "1.0", "1.0", installPresent = true, debug = false))
    }

    @Test
    fun tvSleepsFromIshaUntilBeforeFajrByThePageOrTheCalendar() {
        val paths = BridgePaths(Files.createTempDirectory("sleep").toFile())
        File(paths.masjidRoot, "js").mkdirs()
        File(paths.masjidRoot, "js/calendar.js").writeText(
            "var Jarrar = [{'Date': '17/12/2026', 'Day': 'Thursday', 'Fajr': '05:10', 'Isha': '18:30'}, " +
                "{'Date': '18/12/2026', 'Day': 'Friday', 'Fajr': '05:11', 'Isha': '18:31'}, " +
                "{'Date': '19/12/2026', 'Day': 'Saturday', 'Fajr': '05:12', 'Isha': '18:32'}]")
        // Month index 11 is zero-based, so this is the twelfth month, matching the calendar rows.
        fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply { set(2026, 11, day, hour, minute, 0) }.time

        // Isha is 18:30 and the window opens 25 minutes later: 18:50 is awake, 18:55 asleep.
        assertFalse(SleepScheduler.inSleepWindow(paths, at(17, 18, 50)))
        assertTrue(SleepScheduler.inSleepWindow(paths, at(17, 18, 55)))
        // The next day's Fajr is 05:11 and the window closes 30 minutes before it: 04:40 is
        // asleep, 04:41 awake.
        assertTrue(SleepScheduler.inSleepWindow(paths, at(18, 4, 40)))
        assertFalse(SleepScheduler.inSleepWindow(paths, at(18, 4, 41)))

        // The page's own times come first; an Isha that is not an evening time falls back to the calendar.
        assertFalse(SleepScheduler.inSleepWindow(paths, at(17, 19, 0), PageTimes("05:00", "20:00", "05:00")))
        // A page Isha of 20:00 overrides the calendar's 18:30, so the window opens at 20:25. The
        // 07:00 below is rejected, which puts 19:00 in the calendar's window.
        assertTrue(SleepScheduler.inSleepWindow(paths, at(17, 20, 25), PageTimes("05:00", "20:00", "05:00")))
        assertTrue(SleepScheduler.inSleepWindow(paths, at(17, 19, 0), PageTimes("05:00", "07:00", "05:00")))
        // A day missing from calendar.js gives no window, even at 23:00.
        assertFalse(SleepScheduler.inSleepWindow(paths, at(20, 23, 0)))
    }
}
