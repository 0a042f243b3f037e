/*
 * Robolectric tests that drive the bridge paths over HTTP with the Host helpers. They start
 * BridgeService on 5000 and, in one test, BackupBridgeService on 3000, then check the answers, the
 * files in AssetInstaller's layout and the device log that Host.deviceLog reads, where the shell
 * commands show up. Each test starts from a deleted device log and freshly installed assets, and
 * Host.stopAll ends it. Work that the bridge does only at start (clock check, interrupted-update
 * recovery, calendar reconciling) runs on its scheduler thread, so those tests seed files before
 * starting the service and wait with Host.await.
 */
package com.lanranex.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lanranex.kiosk.Host.app
import com.lanranex.kiosk.Host.deviceLog
import com.lanranex.kiosk.Host.ok
import com.lanranex.kiosk.bridge.CalendarFiles
import com.lanranex.kiosk.bridge.CalendarReader
import com.lanranex.kiosk.bridge.EventLog
import com.lanranex.kiosk.stubs.OutsideServers
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 8-14 over the bridge, as BridgeService builds it. */
@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {

    /**
     * A getter, so paths is looked up again on every use rather than once per test instance.
     */
    private val paths get() = AssetInstaller.paths(app)
    /**
     * Encodes query values, such as file URIs, for use in a request URL.
     */
    private fun enc(s: Any) = URLEncoder.encode(s.toString(), "UTF-8")
    /**
     * Reads the bundled, untouched copy of a masjid asset, for comparison with the installed one.
     */
    private fun asset(rel: String) = app.assets.open("masjid/$rel").bufferedReader().readText()
    private fun masjid(rel: String) = File(paths.masjidRoot, rel)

    @Before fun install() {
        // Deleting the log file means each test sees only its own commands. The exact comparison
        // in systemCommandsRunAsRootAndApkGuardComesFirst depends on this.
        File(System.getenv("DEVICE_LOG")).delete()
        AssetInstaller.ensureInstalled(app)
    }

    @After fun stop() = Host.stopAll()

    @Test
    fun healthDiagnosticsStatusAndEvents() {
        // Creates and starts the MAIN bridge on port 5000.
        Host.service(BridgeService::class.java)
        val health = JSONObject(ok("/health"))
        // Under this host the bridge reports the ROOT tier and the installed client version 1.0.
        assertEquals("ROOT", health.getString("tier"))
        assertEquals("1.0", health.getString("clientVersion"))
        assertFalse(health.getBoolean("wrongClock"))
        val full = JSONObject(ok("/diagnostics"))
        // bridgePort comes from the Diagnostics field that BridgeService sets once the server is
        // bound.
        assertEquals(5000, full.getJSONObject("runtime").getInt("bridgePort"))
        assertEquals("main", full.getJSONObject("runtime").getString("process"))
        assertEquals(3, full.getJSONObject("device").getInt("appVersionCode"))
        assertEquals("missing", full.getString("calendarInstalled"))
        assertTrue(full.getString("ip").isNotEmpty() && full.getString("wifiSignal").isNotEmpty())
        assertTrue(full.getJSONArray("events").length() > 0)
        // Only the beginning of the one-line status is fixed. Uptime is 0 minutes and no page load
        // has been seen yet.
        assertTrue(ok("/status").startsWith("tier=ROOT up=0min clock=ok js=-1s cal=missing login=no"))
        // The line that BridgeService.onCreate logs after binding, as the event log prints it.
        assertTrue(ok("/events").contains("I bridge: MAIN bridge listening on 127.0.0.1:5000"))
    }

    @Test
    fun errorsAnswerWhatWentWrong() {
        Host.service(BridgeService::class.java)
        // An unknown path echoes the path in its answer.
        assertEquals(404 to "not found: /nothing", Host.get("/nothing"))
        // /readFile without location fails on the required parameter before any file access.
        assertEquals(500 to "missing parameter: location", Host.get("/readFile"))
        val (status, body) = Host.get("/readFile?location=none.txt")
        assertEquals(500, status)
        // The body carries the file-not-found message for the remapped location.
        assertTrue(body, body.contains("none.txt (No such file or directory)"))
        // Two tunes instead of five are refused before the calendar API is called.
        assertEquals(500 to "tunes: five comma-separated minutes",
            Host.get("/downloadApiCalendar?city=a&country=b&tunes=1,2&calculation=4&operation=preview"))
        // ApkGuard first: an APK no newer than this build never reaches the installer.
        assertEquals("false", ok("/installApk?url=" + enc(File("target/resources.ap_").toURI())))
        // target/resources.ap_ is an APK of this same build with versionCode 3. The guard refuses
        // it as not newer, and the event log records why.
        assertTrue(EventLog.shared.toText().contains("refused APK: APK versionCode 3 is not newer than installed 3"))
        // No pm command reached the shell.
        assertFalse(deviceLog().contains("pm "))
    }

    @Test
    fun lostClockIsPutBackUntilAnAdminSetsTheTime() {
        // A last good time one day ahead puts the device clock behind it, so ClockGuard.check at
        // bridge start finds the clock wrong.
        val lastGood = System.currentTimeMillis() + 86_400_000L
        // Written before the service starts, because the check runs only at bridge start.
        paths.clockFile.writeText("$lastGood")
        Host.service(BridgeService::class.java)
        // The date command with lastGood in MMddHHmmyyyy form shows that the clock was set back
        // through the shell.
        Host.await { deviceLog().contains("date " + SimpleDateFormat("MMddHHmmyyyy", Locale.US).format(lastGood)) }
        assertTrue(JSONObject(ok("/health")).getBoolean("wrongClock"))
        // record does nothing while the clock is wrong, so the file still holds lastGood.
        ClockGuard.record(paths)
        assertEquals("$lastGood", paths.clockFile.readText())

        // A time that cannot be parsed answers false.
        assertEquals("false", ok("/setTime?time=tomorrow"))
        // "2026-12-18 10:00" becomes date 121810002026 (MMddHHmmyyyy), and setting the time clears
        // wrongClock.
        assertEquals("true", ok("/setTime?time=" + enc("2026-12-18 10:00")))
        assertFalse(ClockGuard.wrongClock)
        // Automatic time is turned off first, so the manual date is not overwritten.
        assertTrue(deviceLog().contains("settings put global auto_time 0\ndate 121810002026\n"))
        assertEquals("true", ok("/setTimeZone?tz=Asia/Amman"))
        assertEquals("true", ok("/syncTime"))
        // The time zone is set by property, then syncTime turns automatic time back on; these are
        // the last two commands.
        assertTrue(deviceLog().endsWith("setprop persist.sys.timezone Asia/Amman\nsettings put global auto_time 1\n"))
    }

    @Test
    fun wifiAndNetwork() {
        Host.service(BridgeService::class.java)
        // The shadow Wi-Fi manager has no scan results, so the answer is an empty JSON array.
        assertEquals("[]", ok("/scanWifi"))
        assertEquals("true", ok("/addWifi?ssid=Masjid&password=s3cret"))
        assertEquals("true", ok("/addWifi?ssid=Guest"))
        // With a password the network is added as wpa2; without one, as open.
        assertTrue(deviceLog().contains(
            "cmd wifi connect-network Masjid wpa2 s3cret\ncmd wifi connect-network Guest open\n"))
        assertEquals("true", ok("/resetWifi"))
        assertEquals("true", ok("/fixWifi?full=true"))

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        // The active network gets INTERNET but not VALIDATED.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Even with a reachable URL, the bridge's own /health, the probe answers false without
        // VALIDATED.
        assertEquals("false", ok("/probeInternet?url=http://127.0.0.1:5000/health"))
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // With VALIDATED added it answers true; timeoutMs is also accepted here.
        assertEquals("true", ok("/probeInternet?url=http://127.0.0.1:5000/health&timeoutMs=2000"))
    }

    @Test
    fun systemCommandsRunAsRootAndApkGuardComesFirst() {
        Host.service(BridgeService::class.java)
        // runShell answers the command's output, here "salam" with no trailing newline.
        assertEquals("salam", ok("/runShell?cmd=" + enc("echo salam")))
        assertEquals("true", ok("/restartSystem"))
        assertEquals("true", ok("/powerOffSystem"))
        // The device log holds exactly the two commands, in order.
        assertEquals("reboot \nreboot -p\n", deviceLog())

        // update-v4.apk is newer than the installed versionCode 3, so it passes the guard.
        assertEquals("true", ok("/installApk?url=" + enc(javaClass.getResource("/update-v4.apk")!!)))
        // With root, the APK is installed by pm from update.apk in the files directory.
        assertTrue(deviceLog().endsWith("pm install -r ${File(app.filesDir, "update.apk").path}\n"))

        // A local edit that the factory reset must undo.
        masjid("js/calendar.js").writeText("var Jarrar = ['ours'];")
        assertEquals("true", ok("/factoryReset"))
        // After the reset, the installed file matches the bundled asset again.
        assertEquals(asset("js/calendar.js"), masjid("js/calendar.js").readText())
    }

    @Test
    fun withoutRootTheSystemInstallerGetsTheApkThroughTheFileProvider() {
        // A box without root: the probe has run and found none.
        val probed = Shell::class.java.getDeclaredField("rootChecked").apply { isAccessible = true }
        // Private fields of Shell are set by reflection: no root, and rootChecked true so no probe
        // runs again and finds root.
        Shell::class.java.getDeclaredField("rootAvailable").apply { isAccessible = true }.setBoolean(Shell, false)
        probed.setBoolean(Shell, true)
        try {
            Host.service(BridgeService::class.java)
            val apk = enc(javaClass.getResource("/update-v4.apk")!!)
            // Without root, a non-interactive install answers false.
            assertEquals("false", ok("/installApk?url=$apk"))
            // The interactive install answers true and starts a view intent for the system
            // installer.
            assertEquals("true", ok("/installApk?url=$apk&interactive=true"))
            val view = shadowOf(app).nextStartedActivity
            // The APK is offered through the FileProvider's content URI, not as a file path.
            assertEquals("content://com.lanranex.kiosk.fileprovider/files/update.apk", view.data.toString())
            assertEquals("application/vnd.android.package-archive", view.type)
            // The bytes read through the content resolver match the downloaded update.apk.
            val shown = app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
            assertTrue(shown.contentEquals(File(app.filesDir, "update.apk").readBytes()))
            // Nothing ran in the shell.
            assertEquals("", deviceLog())
        } finally {
            // rootChecked is put back in finally, so later tests probe for root again.
            probed.setBoolean(Shell, false)
        }
    }

    @Test
    fun webUiUpdateIsPendingUntilConfirmedAndARolledBackVersionIsBlocked() {
        // A local calendar edit that the web UI update must keep.
        masjid("js/calendar.js").writeText("var Jarrar = ['ours'];")
        val url = enc(zip().toURI())
        Host.service(BridgeService::class.java)
        // Updates to 2.0 from the zip and deletes sounds/popp.mp3, which filesToDelete names.
        assertEquals("true", ok("/updateClient?updateURL=$url&version=2.0&filesToDelete=sounds/popp.mp3"))
        // The version file holds the version and a newline.
        assertEquals("2.0\n", paths.clientVersionFile.readText())
        assertEquals("v2", masjid("lanranex.html").readText())
        // The zip's own calendar.js does not replace the local one.
        assertEquals("var Jarrar = ['ours'];", masjid("js/calendar.js").readText())
        assertFalse(masjid("sounds/popp.mp3").exists())
        val progress = JSONObject(ok("/updateProgress"))
        // Progress reports the done phase at 100 percent.
        assertEquals("done" to 100, progress.getString("phase") to progress.getInt("overall"))
        val status = JSONObject(ok("/updateStatus"))
        // The update stays pending until confirmed, with a backup kept for rollback.
        assertEquals("2.0", status.getJSONObject("pending").getString("version"))
        assertTrue(status.getBoolean("backupAvailable"))

        // Rolling back restores 1.0 and the bundled files, and new.txt from the zip is gone.
        assertEquals("true", ok("/rollbackUpdate"))
        assertEquals("1.0\n", paths.clientVersionFile.readText())
        assertEquals(asset("lanranex.html"), masjid("lanranex.html").readText())
        assertFalse(masjid("new.txt").exists())
        // The rolled-back version is now refused.
        assertEquals("blocked", ok("/updateClient?updateURL=$url&version=2.0"))
        // Clearing the failed versions lets 2.0 install again.
        assertEquals("true", ok("/clearFailedVersions"))
        assertEquals("true", ok("/updateClient?updateURL=$url&version=2.0"))
        // Confirming once answers confirmed; a second confirm finds nothing pending.
        assertEquals("confirmed", ok("/confirmUpdate"))
        assertEquals("nothing-pending", ok("/confirmUpdate"))
    }

    @Test
    fun interruptedUpdateIsRolledBackAtStartAndTheBackupPortUpdatesPlainly() {
        // Seeds an update cut off mid-way: a backup of the client, a half-written page, a pending
        // marker in the extracting phase and a lock held by bridge-main.
        paths.masjidRoot.copyRecursively(paths.clientBackup)
        masjid("lanranex.html").writeText("half")
        paths.pendingMarker.writeText("""{"version":"2.0","previousVersion":"1.0","phase":"extracting"}""")
        paths.updateLockFile.writeText("""{"owner":"bridge-main"}""")
        Host.service(BridgeService::class.java)
        // Recovery runs on the bridge's scheduler thread at start, so the test waits for the
        // marker to go.
        Host.await { !paths.pendingMarker.exists() }
        assertEquals(asset("lanranex.html"), masjid("lanranex.html").readText())

        // A full update still awaiting confirmation is replaced by the backup port's plain one.
        val url = enc(zip().toURI())
        // Leaves a full update pending on the MAIN bridge.
        assertEquals("true", ok("/updateClient?updateURL=$url&version=2.0"))
        // Starts the BACKUP bridge alongside it, in this same test process.
        Host.service(BackupBridgeService::class.java)
        // Port 3000 runs the plain update to 3.0.
        assertEquals("true", ok("/updateClient?updateURL=$url&version=3.0", 3000))
        assertEquals("3.0\n", paths.clientVersionFile.readText())
        // The page still reads v2, because both zips are the same.
        assertEquals("v2", masjid("lanranex.html").readText())
        // The plain update leaves no pending marker behind.
        assertFalse(paths.pendingMarker.exists())
    }

    @Test
    fun prayerCalendarFromTheApiOrAUrlAndTheSafeModeCopyKeptInStep() {
        // Starts the servers that the calendar API calls reach.
        OutsideServers.start()
        Host.service(BridgeService::class.java)
        // Five tunes. The operation is appended per request, download or preview.
        val query = "city=Amman&country=Jordan&tunes=0,0,0,0,5&calculation=4&operation="
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // A download answers the calendar script, starting on 1 January of the current year.
        assertTrue(ok("/downloadApiCalendar?${query}download").startsWith("var Jarrar = [{'Date': '01/01/$year', 'Day': '"))
        val main = CalendarFiles.main(paths)
        val safemode = CalendarFiles.safemode(paths)
        assertNull(CalendarFiles.problem(main))
        // One 'Date' entry for each day of this year, 365 or 366.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR), Regex("'Date'").findAll(main.readText()).count())
        // The safe-mode copy matches the main calendar.
        assertEquals(main.readText(), safemode.readText())

        val preview = JSONObject(ok("/downloadApiCalendar?${query}preview"))
        // Preview answers the seven times in this key order.
        assertEquals(listOf("Fajr", "Shuruq", "Imsak", "Dhuhr", "Asr", "Maghrib", "Isha"), preview.keys().asSequence().toList())
        val today = CalendarReader.timesFor(main, SimpleDateFormat("dd/MM", Locale.US).format(Date()))!!
        // The preview's Fajr and Isha match today's entry in the installed calendar.
        assertEquals(today.fajr to today.isha, preview.getString("Fajr") to preview.getString("Isha"))

        val (status, body) = Host.get("/downloadCalendar?url=" + enc("https://localhost/v1/calendarByCity/$year"))
        // An https URL on localhost fails, and the error names the host.
        assertTrue(body, status == 500 && body.contains("localhost"))
        val cut = File.createTempFile("cut", ".js").apply { writeText(main.readText().take(1500)) }
        // The first 1500 bytes of a good calendar are refused as cut short and not installed.
        assertEquals("false: only 1500 bytes — the download was cut short", ok("/downloadCalendar?url=" + enc(cut.toURI())))
        val other = File.createTempFile("year", ".js").apply { writeText(main.readText().replace("'Day'", "'Weekday'")) }
        // A calendar using a different day key is still accepted, installed and copied to safe
        // mode.
        assertEquals("true", ok("/downloadCalendar?url=" + enc(other.toURI())))
        assertEquals(other.readText(), main.readText())
        assertEquals(main.readText(), safemode.readText())

        // A safe-mode copy that went its own way is brought back at bridge start.
        Host.stopAll()
        safemode.writeText("var Jarrar = [];")
        Host.service(BridgeService::class.java)
        // Reconciling at bridge start copies the main calendar over the safe-mode copy again.
        Host.await { safemode.readText() == main.readText() }
    }

    @Test
    fun filesByLegacyLocationsAndPristineRestore() {
        Host.service(BridgeService::class.java)
        // The legacy /boot/lanranex.txt location is remapped to the login file.
        assertEquals("true", ok("/writeFile?location=/boot/lanranex.txt&content=masjid-7"))
        assertEquals("masjid-7", paths.loginFile.readText())
        // A written login file makes /health report loggedIn.
        assertTrue(JSONObject(ok("/health")).getBoolean("loggedIn"))
        assertEquals("masjid-7", ok("/readFile?location=/boot/lanranex.txt"))
        // The legacy Windows path is remapped to the client version file.
        val windows = "C:\\Windows\\System32\\config\\systemprofile\\AppData\\Local\\Microsoft\\Masjid\\clientVersion.txt"
        assertEquals("1.0\n", ok("/readFile?location=" + enc(windows)))

        // /var/www/html/Masjid/ is remapped onto the masjid root.
        assertEquals("true", ok("/writeFile?location=/var/www/html/Masjid/js/jarrar.js&content=broken"))
        assertEquals("broken", masjid("js/jarrar.js").readText())
        // Restores js/jarrar.js from the bundled asset.
        assertEquals("true", ok("/restorePristine?path=js/jarrar.js"))
        assertEquals(asset("js/jarrar.js"), masjid("js/jarrar.js").readText())
        // A path leaving the masjid root is refused.
        assertEquals("false", ok("/restorePristine?path=../boot/lanranex.txt"))
        // A file with no bundled original is refused.
        assertEquals("false", ok("/restorePristine?path=js/none.js"))
    }

    /** A web UI release: the four entry points at "v2", a calendar of its own and one new file. */
    private fun zip(): File = File.createTempFile("client", ".zip").apply {
        // Writes five files reading "v2" and one calendar.js with its own contents into a
        // temporary zip.
        ZipOutputStream(outputStream()).use { z ->
            for ((name, text) in listOf("index.html", "lanranex.html", "js/jarrar.js", "css/jarrar.css", "new.txt")
                .map { it to "v2" } + ("js/calendar.js" to "var Jarrar = ['theirs'];")) {
                // Each entry is added and written in turn; use closes the zip stream at the end.
                z.putNextEntry(ZipEntry(name))
                z.write(text.toByteArray())
            }
        }
    }
}
