package com.lanranex.kiosk.bridge

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL

/**
 * The system layer behind the local web manager. Each implementation
 * provides these operations for its capability [Tier].
 */
interface SystemFacade {

    /** Capability tier of this device profile. */
    val tier: Tier

    fun getTemp(): String

    val serverVersion: String

    fun deviceInfo(): Map<String, Any?> = emptyMap()

    /** True when the device clock is considered wrong. */
    fun wrongClock(): Boolean

    /**
     * GET a URL with connect and read timeouts and report whether it
     * returned 200; any failure counts as false.
     */
    fun probeInternet(urlStr: String, timeoutMs: Int): Boolean = try {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.instanceFollowRedirects = true
        val code = conn.responseCode
        conn.disconnect()
        code == HttpURLConnection.HTTP_OK
    } catch (e: Exception) {
        false
    }

    /** First IPv4 address of an up, non-loopback interface, else "127.0.0.1". */
    fun getIpAddress(): String {
        try {
            for (iface in NetworkInterface.getNetworkInterfaces()) {
                if (iface.isUp && !iface.isLoopback) {
                    for (addr in iface.inetAddresses) {
                        val ip = addr.hostAddress ?: continue
                        if (!addr.isLoopbackAddress && !ip.contains(':')) return ip
                    }
                }
            }
        } catch (e: Exception) {}
        return "127.0.0.1"
    }


    /** Wi-Fi signal strength. */
    fun wifiSignal(): String?

    /** Run a single shell command and return its output. */
    fun runShell(cmd: String): String

    // ---- actions ----
    fun setTimeZone(tz: String): Boolean
    fun setTime(time: String): Boolean
    fun syncTime(): Boolean
    fun scanWifi(): List<String>
    fun addWifi(ssid: String, password: String?): Boolean
    fun resetWifi(): Boolean
    @Throws(InterruptedException::class)
    fun takeScreenshot(): String?
    fun restartKiosk(): Boolean
    fun refreshKiosk(): Boolean
    fun restartSystem(): Boolean
    fun powerOffSystem(): Boolean
    fun dispatchKeys(keys: String): Boolean
    fun sendText(text: String): Boolean
    fun navigateTo(relPath: String): Boolean
    fun factoryReset(): Boolean = false       // unsupported unless overridden
    fun fixWifi(full: Boolean): Boolean
    
    /** Install [apk]. */
    fun installApk(apk: File, interactive: Boolean): Boolean

    /**
     * Open a pristine baked-in asset at [relPath] for reading.
     */
    fun openPristineAsset(relPath: String): InputStream?
}
