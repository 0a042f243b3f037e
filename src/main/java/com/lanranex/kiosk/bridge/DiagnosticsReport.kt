/*
 * Collects bridge status from SystemFacade, BridgePaths and Diagnostics into three forms: a
 * compact health object, a full report and a single text line. health takes the client version
 * from its caller, while full reads it from clientVersionFile and also nests runtime, device,
 * update and event-log data. full and oneLine both call calendarState, which rereads calendar.js
 * on every call. A failed version read or unparseable update status becomes null or an empty
 * object instead of an exception.
 */
package com.lanranex.kiosk.bridge

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the diagnostics payloads: the short health object, the full report
 * and the one-line summary.
 */
object DiagnosticsReport {

    /** Minimal status shape. */
    fun health(
        facade: SystemFacade,
        paths: BridgePaths,
        diagnostics: Diagnostics,
        clientVersion: String?,
    ): JSONObject {
        return JSONObject().apply {
            put("service", "lanranex-bridge")
            put("status", "ok")
            put("platform", "android")
            put("tier", facade.tier.name)
            put("masjidPath", paths.masjidRoot.path)
            put("serverPath", "bridge")
            put("serverVersion", facade.serverVersion)
            // JSONObject.NULL keeps the key in the output; org.json drops a key put with a plain
            // null.
            put("clientVersion", clientVersion ?: JSONObject.NULL)
            put("wrongClock", facade.wrongClock())
            // Integer division truncates, so 1999 ms reports 1 second.
            put("uptimeSeconds", diagnostics.uptimeMs() / 1000)
            put("jsStaleSeconds", diagnostics.jsStaleSeconds())
            put("loggedIn", paths.loginFile.exists())
        }
    }

    fun full(
        facade: SystemFacade,
        paths: BridgePaths,
        diagnostics: Diagnostics,
        updateManager: UpdateManager,
        log: EventLog,
    ): JSONObject = JSONObject().apply {
        put("service", "lanranex-bridge")
        put("platform", "android")
        put("tier", facade.tier.name)
        put("serverVersion", facade.serverVersion)
        // Only the first line of the version file counts, trimmed; a missing or empty file or a
        // read error gives JSONObject.NULL.
        put("clientVersion", try {
            paths.clientVersionFile.readLines().firstOrNull()?.trim()
        } catch (e: Exception) {
            null
        } ?: JSONObject.NULL)
        put("wrongClock", facade.wrongClock())
        put("loggedIn", paths.loginFile.exists())
        put("calendarInstalled", calendarState(paths))
        put("temperature", facade.getTemp())
        put("ip", facade.getIpAddress())
        put("wifiSignal", facade.wifiSignal())
        put("runtime", diagnostics.toJson())
        put("device", JSONObject().apply {
            // Null device values become JSONObject.NULL so every key reported by deviceInfo stays
            // present.
            facade.deviceInfo().forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
        })
        put("update", try {
            // The status arrives as JSON text; text that cannot be parsed falls back to an empty
            // object.
            JSONObject(updateManager.updateStatusJson())
        } catch (e: Exception) {
            JSONObject()
        })
        put("events", log.toJson())
    }

    /**
     * Reports whether the installed prayer calendar is usable: "installed" (has
     * real times), "placeholder" (every time is 00:00), or "missing" (no file,
     * no times, or the file could not be read).
     */
    fun calendarState(paths: BridgePaths): String {
        val f = File(paths.masjidRoot, "js/calendar.js")
        if (!f.exists()) return "missing"
        return try {
            // Any two-digit:two-digit pair matches, so "05:12" counts as a real time and a file of
            // only "00:00" counts as a placeholder.
            val times = Regex("""\d{2}:\d{2}""").findAll(f.readText())
                .map { it.value }.toList()
            when {
                times.isEmpty() -> "missing"
                times.all { it == "00:00" } -> "placeholder"
                else -> "installed"
            }
        } catch (e: Exception) {
            "missing"
        }
    }

    /** One-line, space-separated status summary. */
    fun oneLine(facade: SystemFacade, paths: BridgePaths, diagnostics: Diagnostics): String {
        val bits = JSONArray().apply {
            put("tier=${facade.tier.name}")
            // Whole minutes, truncated: 125000 ms gives "up=2min".
            put("up=${diagnostics.uptimeMs() / 60000}min")
            put("clock=${if (facade.wrongClock()) "WRONG" else "ok"}")
            put("js=${diagnostics.jsStaleSeconds()}s")
            put("cal=${calendarState(paths)}")
            put("login=${if (paths.loginFile.exists()) "yes" else "no"}")
        }
        // Keeps the order of the puts, giving e.g. "tier=X up=2min clock=ok js=3s cal=installed
        // login=no".
        return (0 until bits.length()).joinToString(" ") { bits.getString(it) }
    }
}
