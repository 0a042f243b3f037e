/*
 * Robolectric tests that build KioskActivity and the two bridge services through Host and drive
 * them as the device would. HTTP commands go to port 5000 or 3000 while the main looper is pumped.
 * The page is simulated by calling the WebView client callbacks and by answering
 * evaluateJavascript callbacks by hand. Private tick methods of KioskWatchdog and SleepScheduler
 * are reached by reflection on their object instances. KioskBus, Diagnostics.shared and
 * EventLog.shared outlive each test, so counts are compared with the value read before, and log
 * checks look for contained text.
 */
package com.lanranex.kiosk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import com.lanranex.kiosk.Host.app
import com.lanranex.kiosk.bridge.Diagnostics
import com.lanranex.kiosk.bridge.EventLog
import com.lanranex.kiosk.bridge.Net
import com.lanranex.kiosk.stubs.OutsideServers
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2-7: the kiosk screen, its commands, the daily restart, the page watchdog, TV sleep and the self-test. */
@RunWith(RobolectricTestRunner::class)
class KioskScreenTest {

    @After fun stop() = Host.stopAll()

    @Test
    fun kioskShowsTheBundledPageAndKeepsTheBus() {
        // bringToFront is expected to post one notification, which must be gone once the activity
        // is showing.
        KioskLauncher.bringToFront(app, "test")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, nm.size())

        val kiosk = Host.kiosk()
        val activity = kiosk.get()
        // Setting up the activity is expected to install the bundled page under filesDir/masjid
        // and load it by file URL.
        val page = File(app.filesDir, "masjid/lanranex.html")
        assertTrue(page.exists())
        assertEquals("file://${page.path}", Host.page(kiosk).lastLoadedUrl)
        assertSame(activity, KioskBus.commander)
        assertTrue(KioskBus.kioskForeground)
        assertEquals(0, nm.size())
        // nextStartedService pops intents in start order, so two calls yield the main bridge and
        // then the backup.
        val bridges = List(2) { shadowOf(app).nextStartedService.component!!.className }
        assertEquals(listOf(BridgeService::class.java.name, BackupBridgeService::class.java.name), bridges)

        val webView = Host.webView(kiosk)
        Host.page(kiosk).webViewClient.onPageFinished(webView, page.path)
        assertTrue(Diagnostics.shared.pageLoadedAt > 0)
        // The error is recorded as the message followed by the source and line in parentheses.
        Host.page(kiosk).webChromeClient.onConsoleMessage(
            ConsoleMessage("Jarrar is not defined", "jarrar.js", 12, ConsoleMessage.MessageLevel.ERROR))
        assertEquals("Jarrar is not defined (jarrar.js:12)", Diagnostics.shared.lastJsError)

        val crashes = Diagnostics.shared.rendererCrashes
        // A crashed renderer counts once. After the posted work runs, the activity is a new
        // instance and the bus points at it.
        Host.page(kiosk).webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        Host.idle()
        assertEquals(crashes + 1, Diagnostics.shared.rendererCrashes)
        assertNotSame(activity, kiosk.get())
        assertSame(kiosk.get(), KioskBus.commander)

        // Pausing clears the foreground flag, and destroying clears the commander.
        kiosk.pause()
        assertFalse(KioskBus.kioskForeground)
        kiosk.stop().destroy()
        assertNull(KioskBus.commander)
    }

    @Test
    fun bridgeCommandsDriveTheKioskOnBothPorts() {
        OutsideServers.start()
        Host.service(BridgeService::class.java)
        Host.service(BackupBridgeService::class.java)
        val kiosk = Host.kiosk()

        // On port 5000 the command is carried out while Host.get pumps the main looper, so the
        // reload and cache clear are visible at once without an extra idle.
        assertEquals("true", Host.ok("/refreshKiosk"))
        assertEquals(1, Host.page(kiosk).reloadInvocations)
        assertTrue(Host.page(kiosk).wasClearCacheCalled())
        assertEquals("true", Host.ok("/navigateTo?path=updatingSystem.html"))
        assertTrue(Host.page(kiosk).lastLoadedUrl.endsWith("/masjid/updatingSystem.html"))
        assertEquals("true", Host.ok("/sendText?text=salam"))
        // The text is appended to the focused element's value as a quoted JavaScript string.
        assertTrue(Host.page(kiosk).lastEvaluatedJavascript.contains("e.value+=\"salam\""))
        assertEquals("true", Host.ok("/dispatchKeys?keys=DPAD_DOWN,KEYCODE_ENTER"))
        // An unknown key name makes the command answer false.
        assertEquals("false", Host.ok("/dispatchKeys?keys=NO_SUCH_KEY"))

        val link = Host.ok("/takeScreenshot")
        assertTrue(link, link.startsWith("https://api.imgur.com/"))
        // The download runs on the pool while the main looper is pumped. FF D8 is the JPEG
        // start-of-image marker.
        val jpeg = Host.until(Host.call { Net.open(link).getInputStream().use { it.readBytes() } })
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])

        // The backup port broadcasts; the main process carries the command out.
        assertEquals("true", Host.ok("/refreshKiosk", 3000))
        // Idle delivers the broadcast, so the reload count reaches 2.
        Host.idle()
        assertEquals(2, Host.page(kiosk).reloadInvocations)
        assertEquals("true", Host.ok("/navigateTo?path=index.html", 3000))
        Host.idle()
        assertTrue(Host.page(kiosk).lastLoadedUrl.endsWith("/masjid/index.html"))
        assertEquals("true", Host.ok("/sendText?text=42", 3000))
        Host.idle()
        assertTrue(Host.page(kiosk).lastEvaluatedJavascript.contains("e.value+=\"42\""))

        // restartKiosk on either port replaces the activity. After the main-port restart, the bus
        // follows the newest instance.
        val before = kiosk.get()
        assertEquals("true", Host.ok("/restartKiosk", 3000))
        Host.idle()
        assertNotSame(before, kiosk.get())
        assertEquals("true", Host.ok("/restartKiosk"))
        Host.idle()
        assertSame(kiosk.get(), KioskBus.commander)
    }

    @Test
    fun dailyRestartIsArmedFor3amAndRestartsTheKiosk() {
        Host.service(BridgeService::class.java)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager)
        // single() requires exactly one alarm to be armed by starting the main bridge.
        val alarm = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, at.get(Calendar.MINUTE))
        // The trigger is 03:00 local time, strictly in the future and at most a day ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..24 * 3600_000L)

        val kiosk = Host.kiosk()
        val before = kiosk.get()
        // Firing the alarm restarts the kiosk and re-arms it, leaving one alarm rather than two.
        alarms.fireAlarm(alarm)
        Host.idle()
        assertNotSame(before, kiosk.get())
        assertEquals(1, alarms.scheduledAlarms.size)

        // A time zone change re-arms the alarm in place and logs it.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        Host.idle()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(EventLog.shared.toText().contains("alarm re-armed"))
    }

    @Test
    fun watchdogReloadsAPageWhoseClockIsStale() {
        val kiosk = Host.kiosk()
        val diagnostics = Diagnostics()
        // tick is private, so it is invoked reflectively with the object instance as receiver. It
        // runs on a pool thread because it only finishes after the page answers, and Host.await
        // keeps the main looper delivering meanwhile.
        val tick = KioskWatchdog::class.java.getDeclaredMethod("tick", Context::class.java, Diagnostics::class.java)
        tick.isAccessible = true
        val done = Host.call { tick.invoke(KioskWatchdog, app, diagnostics) }
        Host.await { Host.page(kiosk).lastEvaluatedJavascript?.contains("window.currentTime") == true }
        // The page clock is built ten minutes behind, with an unpadded hour: at 14:35:07 the
        // answer is "14:25:07|/masjid/lanranex.html". It is JSON-quoted because evaluateJavascript
        // delivers strings that way. The 600 seconds of drift must produce exactly one reload.
        val stale = Calendar.getInstance().apply { add(Calendar.MINUTE, -10) }
        val clock = "${stale.get(Calendar.HOUR_OF_DAY)}:%02d:%02d".format(stale.get(Calendar.MINUTE), stale.get(Calendar.SECOND))
        Host.page(kiosk).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("$clock|/masjid/lanranex.html"))
        Host.until(done)
        Host.idle()
        assertEquals(1, diagnostics.watchdogReloads)
        assertEquals(clock, diagnostics.jsClock)
        assertEquals(1, Host.page(kiosk).reloadInvocations)
        assertTrue(EventLog.shared.toText().contains("page clock stale"))
    }

    @Test
    fun tvSleepsInTheWindowThePageGivesAndWakesWhenTheSettingIsOff() {
        val kiosk = Host.kiosk()
        // This tick takes only the paths and runs on the test thread. It asks the page for its
        // times, which the next line answers.
        val tick = SleepScheduler::class.java.getDeclaredMethod("tick", com.lanranex.kiosk.bridge.BridgePaths::class.java)
        tick.isAccessible = true
        // Isha at 12:00 and Fajr at 23:59 put every moment of the day inside the window.
        tick.invoke(SleepScheduler, AssetInstaller.paths(app))
        // A leading 1 switches sleep on. Inside the window, the screen goes to zero brightness and
        // the WebView is hidden.
        Host.page(kiosk).lastEvaluatedJavascriptCallback.onReceiveValue("\"1|23:59|12:00|23:59\"")
        Host.idle()
        assertEquals(0f, kiosk.get().window.attributes.screenBrightness)
        assertEquals(View.INVISIBLE, Host.webView(kiosk).visibility)

        tick.invoke(SleepScheduler, AssetInstaller.paths(app))
        // A leading 0 turns the setting off, which must show the page again and keep the screen
        // on.
        Host.page(kiosk).lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        Host.idle()
        assertEquals(View.VISIBLE, Host.webView(kiosk).visibility)
        assertTrue(kiosk.get().window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun selfTestRecordsWhatThePageOffers() {
        val kiosk = Host.kiosk()
        // Finishing a load schedules the self-test script, and up to 40 seconds are allowed for it
        // to be evaluated.
        Host.page(kiosk).webViewClient.onPageFinished(Host.webView(kiosk), Host.page(kiosk).lastLoadedUrl)
        Host.await(40) { Host.page(kiosk).lastEvaluatedJavascript?.contains("JSON.stringify(r)") == true }
        // Each field maps to a labelled PASS entry: quirks becomes quirks-mode, audio becomes
        // gestureless-audio, layoutWidth 1920 becomes viewport-1920 and calendarRows 366 becomes
        // calendar-366rows.
        val answer = """{"quirks":true,"localStorage":true,"layoutWidth":1920,"calendarRows":366,"audio":true}"""
        Host.page(kiosk).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(answer))
        assertEquals(1920, Diagnostics.shared.selfTest!!.getInt("layoutWidth"))
        assertTrue(EventLog.shared.toText().contains(
            "I selftest: PASS: quirks-mode, localStorage, gestureless-audio, viewport-1920, calendar-366rows"))
    }

}
