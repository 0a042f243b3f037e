/*
 * STAND-IN for the two outside servers the app calls, served over HTTPS on 127.0.0.1:443 (stubs/hosts maps their
 * names here) with a self-signed key for both names, made with the JDK's keytool; start() has this JVM's HTTPS
 * connections trust that key, as a device trusts the real servers' certificates:
 * - the prayer-times API, GET /v1/calendarByCity/YEAR?...&tune=...: every day of YEAR with its real date and English
 *   weekday, times from a small per-month table with a zone suffix, each shifted by its tune minutes, grouped by
 *   month number under "data";
 * - the image host, POST /3/image: stores the multipart "image" part and answers {"data":{"link":...}}, a link that
 *   GET then serves.
 */
package com.lanranex.kiosk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object OutsideServers {

    private var server: HttpsServer? = null
    private val images = ConcurrentHashMap<String, ByteArray>()

    /** Per month: Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha (Imsak is Fajr less ten minutes). */
    private val TIMES = listOf(
        "05:20 06:45 12:05 15:05 17:25 18:45", "05:10 06:30 12:10 15:25 17:50 19:05",
        "04:45 06:05 12:05 15:35 18:05 19:20", "04:10 05:35 11:55 15:30 18:20 19:40",
        "03:45 05:15 11:50 15:25 18:35 20:00", "03:35 05:10 11:55 15:30 18:45 20:15",
        "03:45 05:20 12:00 15:35 18:45 20:10", "04:05 05:35 12:00 15:30 18:25 19:45",
        "04:25 05:50 11:50 15:15 17:55 19:10", "04:40 06:05 11:40 14:55 17:20 18:35",
        "04:55 06:20 11:40 14:40 17:00 18:20", "05:10 06:40 11:55 14:50 17:05 18:30",
    )

    /** The API's tune order: Imsak, Fajr, Sunrise, Dhuhr, Asr, Maghrib, Sunset, Isha, Midnight. */
    private val TUNED = listOf("Imsak", "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Sunset", "Isha")

    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val tls = sslContext()
        s.httpsConfigurator = HttpsConfigurator(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        s.createContext("/v1/calendarByCity/") { ex ->
            val year = ex.requestURI.path.substringAfterLast('/').toInt()
            val tune = query(ex)["tune"]?.split(',')?.map { it.trim().toIntOrNull() ?: 0 } ?: emptyList()
            reply(ex, 200, "application/json", calendar(year, tune).toString().toByteArray())
        }
        s.createContext("/3/image") { ex ->
            val image = imagePart(ex)
            if (ex.requestMethod != "POST" || image == null) {
                reply(ex, 400, "application/json", """{"success":false,"status":400}""".toByteArray())
            } else {
                val id = UUID.randomUUID().toString().take(8)
                images[id] = image
                val link = "https://api.imgur.com/i/$id.jpg"
                reply(ex, 200, "application/json", """{"data":{"link":"$link"},"success":true,"status":200}""".toByteArray())
            }
        }
        s.createContext("/i/") { ex ->
            val image = images[ex.requestURI.path.removePrefix("/i/").removeSuffix(".jpg")]
            if (image == null) reply(ex, 404, "text/plain", "not found".toByteArray())
            else reply(ex, 200, "image/jpeg", image)
        }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
    }

    private fun calendar(year: Int, tune: List<Int>): JSONObject {
        val data = JSONObject()
        var day = LocalDate.of(year, 1, 1)
        while (day.year == year) {
            val t = TIMES[day.monthValue - 1].split(' ').map { minutes(it) }
            val base = mapOf(
                "Imsak" to t[0] - 10, "Fajr" to t[0], "Sunrise" to t[1], "Dhuhr" to t[2],
                "Asr" to t[3], "Maghrib" to t[4], "Sunset" to t[4], "Isha" to t[5],
            )
            val timings = JSONObject()
            for ((name, at) in base) {
                val shifted = Math.floorMod(at + (tune.getOrNull(TUNED.indexOf(name)) ?: 0), 24 * 60)
                timings.put(name, "%02d:%02d (+03)".format(shifted / 60, shifted % 60))
            }
            val gregorian = JSONObject()
                .put("date", day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                .put("weekday", JSONObject().put("en", day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)))
            val month = day.monthValue.toString()
            if (!data.has(month)) data.put(month, JSONArray())
            data.getJSONArray(month).put(JSONObject().put("timings", timings).put("date", JSONObject().put("gregorian", gregorian)))
            day = day.plusDays(1)
        }
        return JSONObject().put("code", 200).put("status", "OK").put("data", data)
    }

    private fun minutes(hhmm: String) = hhmm.substring(0, 2).toInt() * 60 + hhmm.substring(3, 5).toInt()

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** The body of the multipart part named "image", or null. */
    private fun imagePart(ex: HttpExchange): ByteArray? {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return null
        val body = ex.requestBody.readBytes()
        val delimiter = "--$boundary".toByteArray()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), at)
            if (headersEnd < 0) return null
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), headersEnd)
            if (next < 0) return null
            val headers = String(body, at, headersEnd - at, Charsets.ISO_8859_1)
            if ("name=\"image\"" in headers) return body.copyOfRange(headersEnd + 4, next)
            at = next + 2
        }
        return null
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun reply(ex: HttpExchange, status: Int, mime: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", mime)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** A self-signed key for the servers' names, made once with the JDK's keytool, and trust in it. */
    private fun sslContext(): SSLContext {
        val store = File(System.getProperty("java.io.tmpdir"), "lanranex-stub-tls.p12")
        if (!store.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.aladhan.com", "-ext", "SAN=dns:api.aladhan.com,dns:api.imgur.com,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "stubpass", "-keypass", "stubpass",
            ).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool failed: $out" }
        }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stubpass".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "stubpass".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }
}
