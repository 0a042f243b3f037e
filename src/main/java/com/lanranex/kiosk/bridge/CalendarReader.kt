package com.lanranex.kiosk.bridge

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading the kiosk's prayer timetable (`js/calendar.js`).
 *
 * `js/calendar.js` is a JavaScript file defining one variable
 *   `var Jarrar=[{"Date":"04-07","Day":"Sunday","Fajr":"05:20",...,"Isha":"19:47"},...]`
 * Despite looking like JSON it is a JavaScript literal, so it is read
 * best-effort: find the row for a given dd-MM Date and take Fajr and Isha.
 */
object CalendarReader {

    data class DayTimes(val fajr: String, val isha: String)

    /**
     * The Fajr/Isha times for [ddMm] (e.g. "30-06"), or null if the date
     * isn't in the table or the file can't be parsed.
     */
    fun timesFor(calendarFile: File, ddMm: String): DayTimes? {
        return try {
            // Parse the whole array, from its first `[`, as JSON.
            val text = calendarFile.readText()
            val start = text.indexOf('[')
            if (start < 0) return null
            // Drops a trailing `;`, so `[...];` parses as a JSON array.
            var body = text.substring(start).trim().trimEnd(';')
            // Tables quoted with single quotes only are not valid JSON.
            // Normalise only when the array carries no double-quote character
            // anywhere, so a value that already contains one is never mangled.
            if ('"' !in body) body = body.replace('\'', '"')
            val rows = JSONArray(body)

            for (i in 0 until rows.length()) {
                when (val row = rows.opt(i)) {
                    // The {Date, Fajr, Isha} object form.
                    is JSONObject -> {
                        // A prefix match, so "30-06" also matches a Date such as "30-06-2024". The
                        // first row that matches with valid times wins.
                        if (!row.optString("Date").startsWith(ddMm)) continue
                        val fajr = row.optString("Fajr")
                        val isha = row.optString("Isha")
                        // A matching row with missing or 00:00 times does not end the search.
                        // Later rows are still tried.
                        if (fajr.isTime() && isha.isTime()) return DayTimes(fajr, isha)
                    }
                    // The positional form: Date at index 0, Fajr at 2, Isha at 8.
                    is JSONArray -> {
                        // Isha sits at index 8, so shorter rows cannot supply it.
                        if (row.length() < 9) continue
                        val date = row.optString(0)
                        if (!date.startsWith(ddMm)) continue
                        val fajr = row.optString(2)
                        val isha = row.optString(8)
                        // Same rule as the object form: both times must be concrete or the scan
                        // continues.
                        if (fajr.isTime() && isha.isTime()) return DayTimes(fajr, isha)
                    }
                    else -> continue
                }
            }
            null
        } catch (e: Exception) {
            null  // best-effort by design
        }
    }

    /**
     * True when this is a concrete HH:MM time and not `00:00`, which the
     * placeholder table uses for missing times.
     */
    private fun String.isTime(): Boolean =
        matches(Regex("""^\d{2}:\d{2}$""")) && this != "00:00"
}
