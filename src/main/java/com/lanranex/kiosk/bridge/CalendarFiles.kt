package com.lanranex.kiosk.bridge

import java.io.File

/**
 * Writing and reconciling the timetable's two `calendar.js` copies — the
 * main copy and the safe-mode copy.
 *
 * Both places are written only through these calls, and every write goes
 * through a temporary `.part` file that is then committed over the target.
 */
object CalendarFiles {

    /** The main copy. */
    const val MAIN = "js/calendar.js"

    /** The safe-mode copy. */
    const val SAFEMODE = "safemode/adhans/calendar.js"

    /** Below this a file can only be an error page or a truncated tail. */
    const val MIN_BYTES = 2000L

    /** A year of rows. Under this is a slice of the table, not the year. */
    const val MIN_ROWS = 300

    fun main(paths: BridgePaths): File = File(paths.masjidRoot, MAIN)
    fun safemode(paths: BridgePaths): File = File(paths.masjidRoot, SAFEMODE)

    /**
     * Why [f] is not a calendar, or null if it is one.
     *
     * Deliberately structural rather than "does it parse": the file is a
     * JavaScript literal (`Jarrar = [ ... ]`), not JSON, so it is checked for
     * the variable, a closed ending and enough dated rows.
     */
    fun problem(f: File): String? {
        // A missing file has length 0 rather than throwing, so it is reported as too small, not as
        // unreadable.
        val size = try { f.length() } catch (e: Exception) { return "unreadable" }
        if (size < MIN_BYTES) {
            return "only $size bytes — the download was cut short"
        }
        val text = try { f.readText() } catch (e: Exception) { return "unreadable (${e.message})" }

        // The timetable variable is always `Jarrar`.
        if (!Regex("\\bJarrar\\s*=\\s*\\[").containsMatchIn(text)) {
            return "does not define Jarrar = [ ... ]"
        }
        // A complete literal ends with `]`, `;` or `}`; a truncated one does not.
        val last = text.trimEnd().lastOrNull()
        // An empty or all-whitespace text gives null here and is rejected along with any other
        // unclosed ending.
        if (last != ']' && last != ';' && last != '}') {
            return "truncated — the array is never closed"
        }
        // And it has to be the YEAR, not a page of it.
        val rows = Regex("[\"']Date[\"']\\s*:").findAll(text).count()
        if (rows < MIN_ROWS) {
            return "only $rows rows, expected at least $MIN_ROWS"
        }
        return null
    }

    /**
     * Atomic write: write to a sibling `.part`, then commit it over the target.
     */
    private fun writeAtomic(f: File, bytes: ByteArray) {
        f.parentFile?.mkdirs()
        // The .part sits in the target's own folder, so the commit never crosses directories.
        val tmp = File(f.parentFile, f.name + ".part")
        tmp.writeBytes(bytes)
        Net.commit(tmp, f)
    }

    /**
     * Commit a downloaded temp file as the main copy, then mirror it into
     * safe mode.
     */
    fun installDownloaded(paths: BridgePaths, tmp: File) {
        // Main must be committed first because the mirror copies whatever main holds afterwards.
        // If the commit throws, safe mode is left untouched.
        Net.commit(tmp, main(paths))
        mirrorToSafemode(paths)
    }

    /**
     * True when [f] looks like the blank placeholder timetable — all of its
     * times are `00:00`, it has no times at all, or it can't be read.
     */
    fun isPlaceholder(f: File): Boolean =
        try {
            // Any two-digit:two-digit pair counts, in whatever field it appears. Times that are
            // all 00:00 or absent mark the placeholder.
            val times = Regex("\\d{2}:\\d{2}").findAll(f.readText()).map { it.value }.toList()
            times.isEmpty() || times.all { it == "00:00" }
        } catch (e: Exception) {
            // An unreadable file counts as a placeholder.
            true
        }

    /** Write [body] to every copy. */
    fun writeBoth(paths: BridgePaths, body: String) {
        // Each copy is tried on its own. A failure on one is only logged, so the two can differ
        // until reconcile runs.
        for (rel in listOf(MAIN, SAFEMODE)) {
            val f = File(paths.masjidRoot, rel)
            try {
                writeAtomic(f, body.toByteArray(Charsets.UTF_8))
            } catch (e: Exception) {
                EventLog.shared.warn("calendar", "could not write $rel: ${e.message}")
            }
        }
    }

    /**
     * Put the main calendar into the safe-mode folder. Does nothing when the
     * main calendar does not exist.
     */
    fun mirrorToSafemode(paths: BridgePaths) {
        val src = main(paths)
        // With no main copy, the existing safe-mode copy is kept as it is.
        if (!src.exists()) return
        val dst = safemode(paths)
        try {
            writeAtomic(dst, src.readBytes())
        } catch (e: Exception) {
            EventLog.shared.warn("calendar", "could not mirror the calendar into safe mode: ${e.message}")
        }
    }

    /**
     * Bring the two copies back together, main winning.
     *
     * @return whether a copy was made.
     */
    fun reconcile(paths: BridgePaths): Boolean {
        val src = main(paths)
        val dst = safemode(paths)
        if (!src.exists()) return false

        return try {
            // Byte-identical copies need nothing. Returning here leaves the whole function with
            // false.
            if (dst.exists() && dst.readBytes().contentEquals(src.readBytes())) return false

            // NEVER let a blank placeholder overwrite a real timetable.
            if (dst.exists() && isPlaceholder(src) && !isPlaceholder(dst)) {
                EventLog.shared.error(
                    "calendar",
                    "REFUSING to overwrite safe mode's real timetable with the blank placeholder — " +
                        "js/calendar.js looks wiped. Safe mode now holds the only copy of this mosque's " +
                        "prayer times; restore it before anything else."
                )
                return false
            }

            // Goes through the same atomic write as every other calendar write.
            writeAtomic(dst, src.readBytes())
            EventLog.shared.info(
                "calendar",
                "safe mode was carrying a different calendar — replaced it with the main one"
            )
            true
        } catch (e: Exception) {
            EventLog.shared.warn("calendar", "calendar reconcile failed: ${e.message}")
            false
        }
    }
}
