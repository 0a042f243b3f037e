/*
 * Fetches a year of prayer times from the Aladhan calendarByCity endpoint and either turns it into
 * a JavaScript assignment of Python-literal rows or picks out today's timings. downloadApiCalendar
 * builds the URL from the injected clock and tune offsets, parses the response, and dispatches on
 * operation. The "download" path goes through formatCalendar, which also hands the text to
 * CalendarFiles.writeBoth, while "preview" only reads the response. Both paths read the same
 * injected clock, so tests can fix the year and today's date.
 */
package com.lanranex.kiosk.bridge

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Aladhan calendar builder. Builds the calendar rows in a fixed column order, writes both calendar files via
 * [CalendarFiles], and returns the result. The HTTP fetch and the clock are injectable. */
class CalendarApi(
    private val paths: BridgePaths,
    private val httpGet: (String) -> String = { Net.fetchText(it, 60_000) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val keys = listOf("Date", "Day", "Fajr", "Shuruq", "Imsak", "Dhuhr", "Asr", "Maghrib", "Isha")

    data class Result(val body: String, val mime: String)

    fun downloadApiCalendar(city: String, country: String, tunes: List<String>, calculation: String, operation: String): Result {
        val year = SimpleDateFormat("yyyy", Locale.US).format(Date(clock()))
        // At least five tunes are needed or indexing throws IndexOutOfBoundsException; t[0] fills
        // the second tune slot, t[1] to t[3] the fourth to sixth, t[4] the eighth, and the other
        // slots stay 0.
        val t = tunes.map { it.trim() }
        val url = "https://api.aladhan.com/v1/calendarByCity/$year?city=${enc(city)}&country=${enc(country)}&method=${enc(calculation)}" +
            "&tune=0,${t[0]},0,${t[1]},${t[2]},${t[3]},0,${t[4]},0"
        val json = JSONObject(httpGet(url))

        return when (operation) {
            "download" -> {
                val data = json.getJSONObject("data")
                // The returned body carries the same "var Jarrar = " prefix as the text
                // formatCalendar writes to disk.
                val line = "var Jarrar = " + formatCalendar(data)
                Result(line, "text/html")
            }
            "preview" -> {
                // Compared verbatim with the gregorian "date" field, which is dash-separated, so
                // the pattern must keep dashes.
                val today = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(clock()))
                // A year with no row for today yields "false" as text/html, the same as an unknown
                // operation.
                previewToday(json, today)?.let { Result(it.toString(), "application/json") } ?: Result("false", "text/html")
            }
            else -> Result("false", "text/html")
        }
    }

    /** Flatten Aladhan month-arrays → python-literal rows in month (then day) order, write both files, return the string. */
    fun formatCalendar(data: JSONObject): String {
        val rows = StringBuilder("[")
        var firstRow = true
        // Month keys sort numerically, so "10" follows "9" rather than "1"; keys that aren't
        // integers sort last.
        for (month in data.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }) {
            val arr = data.getJSONArray(month)
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                val tms = d.getJSONObject("timings")
                val greg = d.getJSONObject("date").getJSONObject("gregorian")
                val row = linkedMapOf(
                    "Date" to greg.getString("date").replace("-", "/"),
                    "Day" to greg.getJSONObject("weekday").getString("en"),
                    "Fajr" to first(tms.getString("Fajr")),
                    "Shuruq" to first(tms.getString("Sunrise")),
                    "Imsak" to first(tms.getString("Imsak")),
                    "Dhuhr" to first(tms.getString("Dhuhr")),
                    "Asr" to first(tms.getString("Asr")),
                    "Maghrib" to first(tms.getString("Maghrib")),
                    "Isha" to first(tms.getString("Isha"))
                )
                // A separator goes before every row except the first, so the list has no trailing
                // comma.
                if (!firstRow) rows.append(", ")
                firstRow = false
                rows.append(pyDictRepr(row))
            }
        }
        rows.append("]")
        val repr = rows.toString()
        // The web root is created first so the calendar files have a directory to land in.
        paths.masjidRoot.mkdirs()
        CalendarFiles.writeBoth(paths, "var Jarrar = $repr")
        return repr
    }

    private fun previewToday(json: JSONObject, today: String): JSONObject? {
        val data = json.optJSONObject("data") ?: return null
        // Months are scanned in whatever order the JSON gives, and the first row matching today
        // wins.
        for (month in data.keys()) {
            val arr = data.optJSONArray(month) ?: continue
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                if (d.getJSONObject("date").getJSONObject("gregorian").getString("date") == today) {
                    val t = d.getJSONObject("timings")
                    return JSONObject().apply {
                        put("Fajr", first(t.getString("Fajr")))
                        put("Shuruq", first(t.getString("Sunrise")))
                        put("Imsak", first(t.getString("Imsak")))
                        put("Dhuhr", first(t.getString("Dhuhr")))
                        put("Asr", first(t.getString("Asr")))
                        put("Maghrib", first(t.getString("Maghrib")))
                        put("Isha", first(t.getString("Isha")))
                    }
                }
            }
        }
        return null
    }

    // Keeps only the first whitespace-separated token, so a timing such as "05:12 (EET)" becomes
    // "05:12".
    private fun first(s: String) = s.trim().split(Regex("\\s+")).firstOrNull() ?: ""

    /** Python repr of a str→str dict: single-quoted entries joined by ", ", without escaping. */
    private fun pyDictRepr(row: LinkedHashMap<String, String>): String =
        row.entries.joinToString(", ", "{", "}") { "'${it.key}': '${it.value}'" }

    // Form-style UTF-8 encoding, so a space in a city name becomes "+".
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
