package com.lanranex.kiosk

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.provider.Settings

import androidx.core.content.FileProvider

import com.lanranex.kiosk.bridge.ApkGuard
import com.lanranex.kiosk.bridge.EventLog
import com.lanranex.kiosk.bridge.SystemFacade
import com.lanranex.kiosk.bridge.Tier

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/** The Android implementation of the bridge's [SystemFacade]. */
open class AndroidSystemFacade(protected val context: Context) : SystemFacade {

    /* ───────── identity / capability ───────── */

    /** This build's version. */
    override val serverVersion = "android-1.2"

    protected val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    protected val admin = ComponentName(context, AdminReceiver::class.java)

    protected fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    /**
     * Recomputed on every read, with root taking precedence over device owner.
     */
    override val tier: Tier
        get() = when {
            Shell.hasRoot() -> Tier.ROOT
            isDeviceOwner() -> Tier.DEVICE_OWNER
            else -> Tier.APP
        }

    /**
     * Commands run as root whenever root is available.
     */
    override fun runShell(cmd: String) = Shell.run(cmd, Shell.hasRoot())

    /** Wraps [s] in single quotes for the shell, escaping any single quotes inside it. */
    private fun shellQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    /* ───────── power / lifecycle ───────── */

    override fun restartSystem(): Boolean {
        // Root reboots the device; a device-owner reboot that throws falls back to restarting the
        // kiosk and returns that result.
        return when {
            // root → full device reboot
            Shell.hasRoot() -> { Shell.run("reboot", true); true }
            // device owner → DPM reboot
            isDeviceOwner() -> try {
                dpm.reboot(admin); true
            } catch (e: Exception) {
                // fall back to restarting the kiosk
                restartKiosk()
            }
            // App tier can also restart the kiosk itself.
            else -> restartKiosk()
        }
    }

    /** Power off the device. Root-only; returns false (without doing anything) if root isn't
     * available. */
    override fun powerOffSystem(): Boolean {
        if (Shell.hasRoot()) {
            Shell.run("reboot -p", true)
            return true
        }
        return false
    }

    override fun restartKiosk(): Boolean {
        // Prefer the running kiosk's own restart; otherwise launch a fresh KioskActivity.
        KioskBus.commander?.let {
            // True once handed to the commander; the restart's own outcome isn't reported.
            it.restartKiosk()
            return true
        }
        return try {
            context.startActivity(Intent(context, KioskActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            true
        } catch (e: Exception) { false }
    }

    override fun refreshKiosk(): Boolean {
        // Reload without killing the process, via the KioskCommander.
        return KioskBus.commander?.let { it.reloadHard(); true } ?: false
    }

    override fun navigateTo(relPath: String): Boolean {
        return KioskBus.commander?.let { it.navigateTo(relPath); true } ?: false
    }

    override fun dispatchKeys(keys: String): Boolean {
        // Only possible while a kiosk commander is bound.
        return KioskBus.commander?.dispatchKeys(keys) ?: false
    }

    override fun sendText(text: String): Boolean {
        val ui = KioskBus.commander ?: return false
        // JSON-quote for safe insertion into a JS string literal evaluated on the focused element.
        val js = org.json.JSONObject.quote(text)
        // Returns true once the script is handed over, whether or not a focused field took the
        // text.
        ui.evalJs(
            "(function(){var e=document.activeElement;if(e&&('value' in e)){e.value+=" + js +
                ";e.dispatchEvent(new Event('input',{bubbles:true}));return '1'}return '0'})()"
        )
        return true
    }

    /* ───────── clock / time ───────── */

    override fun setTime(time: String): Boolean {
        // Only this entry point reports a correction to ClockGuard; setTimeMillis deliberately
        // goes through setTimeInternal without it.
        val ok = setTimeInternal(time)
        if (ok) ClockGuard.clockCorrected()
        return ok
    }

    /** Sets the clock without flagging it as a correction. */
    fun setTimeMillis(millis: Long): Boolean =
        setTimeInternal(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(millis))

    private fun setTimeInternal(time: String): Boolean {
        val millis = try {
            // Expects "yyyy-MM-dd HH:mm" in the device's default zone; unparsable input returns
            // false before any setting is changed.
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time)?.time ?: return false
        } catch (e: Exception) { return false }
        // Disable automatic time first so the manual set isn't immediately overridden.
        if (Shell.hasRoot()) {
            Shell.run("settings put global auto_time 0", true)
            // Toybox `date` takes MMDDhhmmYYYY; if that form fails, `date -s` gets the original
            // text with ":00" seconds appended.
            val mmddhhmm = SimpleDateFormat("MMddHHmmyyyy", Locale.US).format(millis)
            val out = Shell.run("date $mmddhhmm || date -s ${shellQuote("$time:00")}", true)
            // Success is judged from the command output only; any "bad date" or "Usage" text falls
            // through to the device-owner path.
            if (!out.contains("bad date", true) && !out.contains("Usage", true)) return true
        }
        return when {
            isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> try {
                // Automatic time is switched off before setting, otherwise network time could
                // overwrite the manual value.
                dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME, "0") // hold the clock still
                dpm.setTime(admin, millis) // silent time set (API 28+)
            } catch (e: Exception) { false }
            else -> false
        }
    }

    override fun syncTime(): Boolean = when {
        Shell.hasRoot() -> { Shell.run("settings put global auto_time 1", true); true }
        isDeviceOwner() -> try {
            dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME, "1"); true // automatic = NTP sync
        } catch (e: Exception) { false }
        else -> false
    }

    override fun setTimeZone(tz: String): Boolean = when {
        // Root sets the timezone through the persistent system property; the ID is quoted so it
        // reaches setprop as one argument.
        Shell.hasRoot() -> { Shell.run("setprop persist.sys.timezone ${shellQuote(tz)}", true); true }
        isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> try {
            dpm.setTimeZone(admin, tz)
        } catch (e: Exception) { false }
        else -> false
    }

    override fun wrongClock(): Boolean = ClockGuard.wrongClock

    /* ───────── network / wifi ───────── */

    /**
     * Answer "do we have internet?" by what the system has already validated for the active
     * network. `false` (not validated or no network) and `true` (internet and validated) are both
     * trusted outright. `null` — no connectivity service or the check failed — falls through to
     * the inherited socket probe.
     */
    override fun probeInternet(urlStr: String, timeoutMs: Int): Boolean = when (validatedNetwork()) {
        false -> false                           // not validated → trust it
        true -> true                             // validated → trust it
        else -> super.probeInternet(urlStr, timeoutMs) // inconclusive → socket probe
    }

    private fun validatedNetwork(): Boolean? = try {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) null
        else {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            when {
                // No capabilities for the active network (including no active network) is a
                // definite "no internet", not an inconclusive result.
                caps == null -> false
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> true
                else -> false
            }
        }
    } catch (_: Exception) { null }

    protected val wifi: WifiManager?
        get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /** Record of networks *we* added (SSIDs, one per line) — so "reset" removes only these and
     *  never touches a network an admin set up deliberately. */
    private val addedNwFile: File
        get() = File(context.filesDir, "bridge-added-wifi.txt")

    /**
     * A missing or unreadable file (e.g. before the first add) yields an empty set, which makes
     * reset a no-op.
     */
    private fun addedNetworks(): MutableSet<String> = try {
        addedNwFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
    } catch (e: Exception) { mutableSetOf() }

    /**
     * Synchronized so concurrent add and forget calls can't interleave their read-modify-write of
     * the file and lose an entry.
     */
    @Synchronized
    private fun rememberAdded(ssid: String) {
        try {
            val s = addedNetworks()
            // The file is rewritten only when the SSID was new, so repeated adds of one network
            // don't touch disk.
            if (s.add(ssid)) addedNwFile.writeText(s.joinToString("\n"))
        } catch (e: Exception) {}
    }

    @Synchronized
    private fun forgetAdded(ssids: Collection<String>) {
        try {
            val s = addedNetworks()
            if (s.removeAll(ssids.toSet())) addedNwFile.writeText(s.joinToString("\n"))
        } catch (e: Exception) {}
    }

    @Suppress("DEPRECATION") // startScan is deprecated
    override fun scanWifi(): List<String> = try {
        val w = wifi ?: return emptyList()
        w.startScan()                        // requires location permission
        // Blocks the calling thread 2.5 s so the scan can populate; results may still be from an
        // earlier scan.
        Thread.sleep(2500)
        // Not deduplicated, so an SSID seen on several access points appears more than once.
        w.scanResults.mapNotNull { it.SSID }.filter { it.isNotEmpty() }
    } catch (e: SecurityException) {
        EventLog.shared.warn("wifi", "scan refused: location permission not granted (Android requires it for wifi scans)")
        emptyList()
    } catch (e: Exception) {
        EventLog.shared.warn("wifi", "scan failed: ${e.message}")
        emptyList()
    }

    @Suppress("DEPRECATION")
    override fun addWifi(ssid: String, password: String?): Boolean {
        return try {
            val w = wifi ?: return false
            // Programmatic add works below API 29 or as a device owner; otherwise fall through
            // to root connect-network.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isDeviceOwner()) {
                val cfg = WifiConfiguration().apply {
                    // WifiConfiguration expects SSID and pre-shared key as quoted strings; an open
                    // network instead sets key management NONE.
                    SSID = "\"$ssid\""
                    if (password == null) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    else preSharedKey = "\"$password\""
                }
                val id = w.addNetwork(cfg)
                if (id >= 0) {
                    // `false` enables this network without disabling the others, so the device may
                    // stay on its current network.
                    w.enableNetwork(id, false); w.saveConfiguration()
                    rememberAdded(ssid)
                    return true
                }
                // A negative id means "not added" — fall through.
            }
            if (Shell.hasRoot()) {
                // The command's output isn't checked; the SSID is recorded and true returned
                // whenever root ran it.
                Shell.run(
                    "cmd wifi connect-network ${shellQuote(ssid)} " +
                        (if (password == null) "open" else "wpa2 ${shellQuote(password)}"), true)
                rememberAdded(ssid)
                true
            } else false
        } catch (e: Exception) { false }
    }

    @Suppress("DEPRECATION")
    override fun fixWifi(full: Boolean): Boolean = try {
        val w = wifi ?: return false
        // Toggling wifi is only permitted below API 29 or as device owner; the sleeps give the
        // radio time to go down and come back.
        if (full && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isDeviceOwner())) {
            w.isWifiEnabled = false; Thread.sleep(1000); w.isWifiEnabled = true; Thread.sleep(2000)
        }
        w.disconnect(); w.reconnect()
        true
    } catch (e: Exception) { false }

    @Suppress("DEPRECATION")
    override fun resetWifi(): Boolean = try {
        val w = wifi ?: return false
        val ours = addedNetworks()
        // Nothing recorded means nothing to remove, which counts as success.
        if (ours.isEmpty()) true   // nothing we added — leave admin-set networks alone
        else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isDeviceOwner()) {
                val removed = mutableListOf<String>()
                (w.configuredNetworks ?: emptyList()).forEach { cfg ->
                    val s = (cfg.SSID ?: "").trim().trim('"')
                    // Only networks that were actually removed are forgotten; a failed removal
                    // stays recorded so a later reset tries it again.
                    if (s.isNotEmpty() && ours.contains(s) && w.removeNetwork(cfg.networkId)) {
                        removed.add(s)
                    }
                }
                w.saveConfiguration()
                forgetAdded(removed)
            }
            // On API 29+ without device-owner we can't remove programmatic networks.
            true
        }
    } catch (e: SecurityException) {
        EventLog.shared.warn("wifi", "reset refused: this tier may not list configured networks")
        false
    } catch (e: Exception) {
        EventLog.shared.warn("wifi", "reset failed: ${e.message}")
        false
    }

    @Suppress("DEPRECATION")
    override fun wifiSignal(): String = try {
        val rssi = wifi?.connectionInfo?.rssi ?: return "-100"
        // With 101 levels the RSSI maps onto 0–100; "-100" is the sentinel for no wifi or an
        // error.
        WifiManager.calculateSignalLevel(rssi, 101).toString()   // 0–100
    } catch (e: Exception) { "-100" }

    /* ───────── sensors ───────── */

    override fun getTemp(): String {
        // Prefer a CPU/SoC zone; fall back to the hottest. Returns °C to one decimal place.
        val zones = thermalReadings()
        // The first CPU/SoC-like zone in name order wins; only if none matches is the hottest zone
        // used.
        val cpu = zones.firstOrNull { (type, _) ->
            type.contains("cpu", true) || type.contains("soc", true) || type.contains("bigcore", true)
        }?.second ?: zones.maxByOrNull { it.second }?.second
        // With no readable zone the reported temperature is "50".
        if (cpu == null) return "50"
        // Rounds to one decimal, e.g. 43.27 → 432.7 → 433 → 43.3.
        val rounded = Math.round(cpu * 10) / 10.0
        return String.format(Locale.US, "%.1f", rounded)
    }

    /** (type, °C) per readable thermal zone, e.g. ("cpu0-thermal", 43.0). */
    private fun thermalReadings(): List<Pair<String, Double>> {
        val dir = File("/sys/class/thermal")
        val zones = try {
            dir.listFiles { f -> f.name.startsWith("thermal_zone") }
        } catch (e: Exception) { null } ?: return emptyList()
        val out = mutableListOf<Pair<String, Double>>()
        for (z in zones.sortedBy { it.name }) {
            try {
                val raw = File(z, "temp").readText().trim().toDouble()
                // Values above 1000 are read as millidegrees, so 43000 becomes 43.0 °C, while a
                // raw 43 is taken as degrees already.
                val c = if (Math.abs(raw) > 1000) raw / 1000.0 else raw   // millidegrees → °C
                // Readings outside 1–150 °C are dropped as implausible.
                if (c < 1.0 || c > 150.0) continue                   // skip garbage
                val type = try { File(z, "type").readText().trim() } catch (e: Exception) { z.name }
                out.add(type to c)
            } catch (e: Exception) { continue }
        }
        return out
    }

    /* ───────── device info / maintenance ───────── */

    override fun deviceInfo(): Map<String, Any?> {
        val info = linkedMapOf<String, Any?>()
        // Each entry is evaluated on its own; a failing probe stores null for that key instead of
        // failing the whole map.
        fun put(key: String, block: () -> Any?) { info[key] = try { block() } catch (e: Exception) { null } }

        put("model") { "${Build.MANUFACTURER} ${Build.MODEL}" }
        put("device") { Build.DEVICE }
        put("androidRelease") { Build.VERSION.RELEASE }
        put("sdkInt") { Build.VERSION.SDK_INT }
        put("fingerprint") { Build.FINGERPRINT }
        put("abi") { Build.SUPPORTED_ABIS.firstOrNull() }
        put("appVersion") { "1.2" }
        put("appVersionCode") { 3 }
        put("debugBuild") { BuildConfig.DEBUG }
        put("webView") { webViewVersion() }
        put("timeZone") { java.util.TimeZone.getDefault().id }
        put("locale") { Locale.getDefault().toString() }
        put("autoTime") { Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, -1) }
        put("systemUptimeSeconds") { android.os.SystemClock.elapsedRealtime() / 1000 }

        // Screen
        put("screen") {
            val m = context.resources.displayMetrics
            "${m.widthPixels}x${m.heightPixels} @${m.density}"
        }

        // Storage (the app's data partition is the one that matters)
        put("freeDataMB") {
            val s = StatFs(context.filesDir.absolutePath)
            // Free blocks times block size in MiB, e.g. 262144 blocks of 4096 bytes = 1024 MB.
            s.availableBlocksLong * s.blockSizeLong / (1024L * 1024L)
        }
        put("totalDataMB") {
            val s = StatFs(context.filesDir.absolutePath)
            s.blockCountLong * s.blockSizeLong / (1024L * 1024L)
        }

        // Memory
        put("memory") {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            "${mi.availMem / (1024L * 1024L)}MB free of ${mi.totalMem / (1024L * 1024L)}MB" +
                if (mi.lowMemory) " (LOW)" else ""
        }

        // Temps + DPM + network for the quick glance.
        put("thermalZones") {
            // Zones are shown rounded to whole degrees, e.g. "cpu0-thermal=43".
            thermalReadings().joinToString(", ") { (t, c) -> "$t=${Math.round(c)}" }
        }
        put("deviceOwner") { isDeviceOwner() }
        put("network") { networkKind() }
        put("canDrawOverlays") { Settings.canDrawOverlays(context) }
        put("notificationsEnabled") {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.areNotificationsEnabled()
        }

        return info
    }

    private fun webViewVersion(): String {
        // The current WebView package first, then the conventional packages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                android.webkit.WebView.getCurrentWebViewPackage()?.let {
                    return "${it.packageName} ${it.versionName}"
                }
            } catch (e: Exception) { /* fall through */ }
        }
        // Checked in this order; the first installed package is reported.
        for (pkg in listOf("com.google.android.webview", "com.android.webview", "com.android.chrome")) {
            try {
                val p = context.packageManager.getPackageInfo(pkg, 0)
                return "$pkg ${p.versionName}"
            } catch (e: Exception) { /* try the next */ }
        }
        return "unknown"
    }

    private fun networkKind(): String {
        return try {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
            val transport = when {
                // Ethernet is reported ahead of wifi when a network has both transports.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) transport
            else "$transport (not validated)"
        } catch (e: Exception) { "unknown" }
    }

    @Throws(InterruptedException::class)
    override fun takeScreenshot(): String? {
        // Capture the kiosk view through the commander and upload it; null if that isn't possible.
        val ui = KioskBus.commander
        if (ui != null) {
            val view = ui.screenshot()
            // Returns whatever the upload yields, which may itself be null.
            if (view != null) return ScreenshotHelper.uploadToImgur(view)
        }
        return null
    }

    /**
     * Pre-verify an APK *before* we hand its path to the system installer: a valid archive, and
     * the package and version rules of [ApkGuard]. Returns null if OK, else a human-readable reason.
     */
    private fun apkRejectionReason(apk: File): String? = try {
        when {
            // Anything under 1024 bytes is treated as a failed or cut-off download before parsing
            // is attempted.
            !apk.exists() || apk.length() < 1024L -> "downloaded file is empty or truncated"
            else -> {
                val archive =
                    context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
                        ?: return "not a readable APK"
                val installed = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode exists from API 28; older releases only expose the int
                // versionCode, widened here so both codes compare as Long.
                val newCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
                val oldCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    installed.longVersionCode else @Suppress("DEPRECATION") installed.versionCode.toLong()
                ApkGuard.rejectionReason(archive.packageName, context.packageName, newCode, oldCode)
            }
        }
    } catch (e: Exception) { "could not inspect the APK: ${e.message}" }

    override fun installApk(apk: File, interactive: Boolean): Boolean {
        // Refuse anything that would fail or downgrade *before* the system installer sees it.
        apkRejectionReason(apk)?.let { reason ->
            EventLog.shared.error("update", "refused APK: $reason")
            return false
        }
        return when {
            // root → silent install
            Shell.hasRoot() -> Shell.run("pm install -r '${apk.absolutePath}'", true).contains("Success", true)
            // device owner → silent install
            isDeviceOwner() ->
                try { ApkInstaller.installSilently(context, apk) } catch (e: Exception) { false }
            // app → only with a user present to confirm the system installer
            !interactive -> false
            // a sideloaded app can't self-update, so bounce the user to the system installer.
            else -> {
                try {
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws and this returns false.
                    val uri = FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", apk)
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    // Bring the kiosk back once the installer has had time to finish.
                    scheduleKioskReclaim()
                    // True means the installer was launched, not that the install completed.
                    true
                } catch (e: Exception) { false }
            }
        }
    }

    /** After a grace period, bring the kiosk back to the front unless it already is. */
    private fun scheduleKioskReclaim() {
        Thread {
            try {
                // An interrupt cancels the reclaim entirely.
                Thread.sleep(INSTALL_DIALOG_GRACE_MS)
            } catch (e: InterruptedException) { return@Thread }
            // Skipped when the kiosk is already in front, so it isn't relaunched over itself.
            if (!KioskBus.kioskForeground) {
                KioskLauncher.bringToFront(context, "post-install")
            }
        }.start()
    }

    companion object {
        // How long to assume the system installer is foreground before re-asserting kiosk.
        const val INSTALL_DIALOG_GRACE_MS = 180_000L
    }

    override fun openPristineAsset(relPath: String): InputStream? = try {
        // Pristine copies live under "masjid/" in the APK's assets; a missing asset returns null.
        context.assets.open("masjid/$relPath")
    } catch (e: Exception) { null }

    override fun factoryReset(): Boolean = try {
        EventLog.shared.warn("factory", "factory reset requested")
        AssetInstaller.factoryReset(context)
        // The restart's result is ignored; success reflects only the reset itself.
        restartKiosk()
        true
    } catch (e: Exception) {
        EventLog.shared.error("factory", "factory reset failed: ${e.message}")
        false
    }
}
