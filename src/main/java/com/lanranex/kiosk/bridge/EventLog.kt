package com.lanranex.kiosk.bridge

import java.io.File
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Structured operational event log ("LEVEL tag: message", newest-last).
 *
 * Bounded (default 200 entries, oldest evicted) and synchronized. It can be
 * backed by a file: [attachFile] loads earlier entries and [flush] writes the
 * ring back when something changed.
 *
 * [clock] is an injectable wall-clock (epoch ms).
 */
class EventLog(
    private val capacity: Int = 200,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile private var dirty = false
    private var file: File? = null

    @Synchronized
    fun attachFile(f: File) {
        if (file != null) return
        file = f
        try {
            if (f.exists()) {
                f.readLines().filter { it.isNotBlank() }.forEach { line ->
                    try {
                        val o = JSONObject(line)
                        entries.addLast(Entry(
                            at = o.optLong("epoch"),
                            level = o.optString("level", "I"),
                            tag = o.optString("tag", "?"),
                            message = o.optString("message", ""),
                            repeats = o.optInt("repeats", 0),
                        ))
                    } catch (_: Exception) {}
                }
                while (entries.size > capacity) entries.removeFirst()
            }
        } catch (_: Exception) {}
        add("I", "boot", "──── process started ────")
    }

    /** Persist to disk if anything changed since the last flush. Best-effort. */
    @Synchronized
    fun flush() {
        val f = file ?: return
        if (!dirty) return
        try {
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, f.name + ".part")
            tmp.writeText(entries.joinToString("\n") {
                JSONObject().put("epoch", it.at).put("level", it.level)
                    .put("tag", it.tag).put("message", it.message).put("repeats", it.repeats)
                    .toString()
            })
            if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
            dirty = false
        } catch (_: Exception) {}
    }

    data class Entry(val at: Long, val level: String, val tag: String, val message: String,
                     var repeats: Int = 0)

    // Guarded by `synchronized(this)`. Every mutator and reader below is @Synchronized
    // so the ArrayDeque has exactly one consistent monitor.
    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun add(level: String, tag: String, message: String) {
        dirty = true
        // Collapse an immediate repeat of the same level+tag+message into the
        // previous entry's counter so repeated events don't evict others from
        // the ring. The entry keeps its original timestamp.
        val last = entries.lastOrNull()
        if (last != null && last.level == level && last.tag == tag && last.message == message) {
            last.repeats += 1
        } else {
            entries.addLast(Entry(clock(), level, tag, message))
            while (entries.size > capacity) entries.removeFirst()
        }
    }

    fun info(tag: String, message: String) = add("I", tag, message)
    fun warn(tag: String, message: String) = add("W", tag, message)
    fun error(tag: String, message: String) = add("E", tag, message)

    /** Snapshot copy (oldest → newest). Safe to read while writers keep appending. */
    @Synchronized
    fun snapshot(): List<Entry> = entries.map { it.copy() }

    @Synchronized
    fun clear() {
        entries.clear()
        dirty = true
    }

    /** Renders the ring as `MM-dd HH:mm:ss level tag: message` lines (newest
     *  last), with "(xN)" appended to repeated entries. */
    @Synchronized
    fun toText(): String {
        val fmt = java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US)
        return entries.joinToString("\n") { e ->
            val rep = if (e.repeats > 0) "  (x${e.repeats + 1})" else ""
            "${fmt.format(java.util.Date(e.at))} ${e.level} ${e.tag}: ${e.message}$rep"
        }
    }

    /**
     * Wire shape. `at` is a device-local `MM-dd HH:mm:ss` string; the epoch is
     * kept alongside. `repeats` is only present when the entry was repeated.
     */
    @Synchronized
    fun toJson(): JSONArray {
        val fmt = java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US)
        return JSONArray().apply {
            entries.forEach { e ->
                put(JSONObject().apply {
                    put("at", fmt.format(java.util.Date(e.at)))
                    put("epoch", e.at)
                    put("level", e.level)
                    put("tag", e.tag)
                    put("message", e.message)
                    if (e.repeats > 0) put("repeats", e.repeats)
                })
            }
        }
    }

    companion object {
        /** Process-wide log. */
        val shared: EventLog = EventLog()
    }
}
