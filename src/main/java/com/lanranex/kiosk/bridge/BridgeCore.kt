/*
 * Answers each bridge request by exact path, calling one facade, update, calendar or file-layout
 * operation and wrapping the result in a Response. handle first stamps the time of the request,
 * then reads query values through two local helpers. A missing required value answers 400 with its
 * name, any other exception is logged and answers 500 with its message, and an unknown path
 * answers 404. The variant decides whether /updateClient runs the full, confirm-or-rollback update
 * or the plain one.
 */
package com.lanranex.kiosk.bridge

import java.io.File
import org.json.JSONArray

/**
 * The local HTTP API behind [NanoBridge]: each path is one job of the facade, the update engine, the calendar or
 * the file layout. Every answer is text; boolean operations answer `true` or `false`.
 */
class BridgeCore(
    private val variant: Variant,
    private val facade: SystemFacade,
    private val paths: BridgePaths,
    private val updates: UpdateManager,
    private val clientVersion: () -> String?,
    private val diagnostics: Diagnostics = Diagnostics.shared,
    private val log: EventLog = EventLog.shared,
    private val calendar: CalendarApi = CalendarApi(paths),
) {
    /**
     * MAIN is the port 5000 bridge and BACKUP the port 3000 one. Only /updateClient reads the
     * variant.
     */
    enum class Variant { MAIN, BACKUP }

    /**
     * Every answer is built through text, json or bool, except /downloadApiCalendar, which passes
     * on the calendar's own MIME type and body.
     */
    data class Response(val status: Int, val mime: String, val body: String)

    /**
     * Private, so only req inside handle can throw it, and handle alone turns it into 400.
     */
    private class MissingParameter(name: String) : Exception("missing parameter: $name")

    fun handle(uri: String, params: Map<String, List<String>>): Response {
        /**
         * Set on every request, including unknown paths and failed ones, so any bridge call counts
         * as the page being alive for BridgeService's MAIN_APP_SEEN_MIN window.
         */
        diagnostics.mainAppSeenAt = System.currentTimeMillis()
        /**
         * Only the first value of a repeated parameter counts: for ?path=a&path=b, opt gives "a".
         */
        fun opt(name: String) = params[name]?.firstOrNull()
        fun req(name: String) = opt(name) ?: throw MissingParameter(name)
        return try {
            when (uri) {
                "/health" -> json(DiagnosticsReport.health(facade, paths, diagnostics, clientVersion()).toString())
                "/diagnostics" -> json(DiagnosticsReport.full(facade, paths, diagnostics, updates, log).toString())
                "/status" -> text(DiagnosticsReport.oneLine(facade, paths, diagnostics))
                "/events" -> text(log.toText())

                "/setTime" -> bool(facade.setTime(req("time")))
                "/setTimeZone" -> bool(facade.setTimeZone(req("tz")))
                "/syncTime" -> bool(facade.syncTime())

                "/scanWifi" -> json(JSONArray(facade.scanWifi()).toString())
                "/addWifi" -> bool(facade.addWifi(req("ssid"), opt("password")?.takeIf { it.isNotEmpty() }))
                "/resetWifi" -> bool(facade.resetWifi())
                "/fixWifi" -> bool(facade.fixWifi(opt("full") == "true"))
                "/probeInternet" -> bool(facade.probeInternet(req("url"), opt("timeoutMs")?.toInt() ?: 5000))

                "/restartKiosk" -> bool(facade.restartKiosk())
                "/refreshKiosk" -> bool(facade.refreshKiosk())
                "/navigateTo" -> bool(facade.navigateTo(req("path")))
                "/dispatchKeys" -> bool(facade.dispatchKeys(req("keys")))
                "/sendText" -> bool(facade.sendText(req("text")))
                "/takeScreenshot" -> text(facade.takeScreenshot() ?: "false")

                "/restartSystem" -> bool(facade.restartSystem())
                "/powerOffSystem" -> bool(facade.powerOffSystem())
                "/factoryReset" -> bool(facade.factoryReset())
                "/runShell" -> text(facade.runShell(req("cmd")))
                "/installApk" -> {
                    // Every install downloads to the same update.apk under the root, replacing the
                    // last one. A failed download throws before the installer is called.
                    val apk = File(paths.root, "update.apk")
                    Net.download(req("url"), apk)
                    // interactive=true asks the facade for the path that involves the user; the
                    // tests show it opening the system installer when there is no root.
                    bool(facade.installApk(apk, opt("interactive") == "true"))
                }

                "/updateClient" -> {
                    // Parameters are read in this order, so a request missing both updateURL and
                    // version names updateURL.
                    val url = req("updateURL")
                    val version = req("version")
                    val delete = opt("filesToDelete") ?: ""
                    // MAIN runs the update that stays pending until confirmed and can be rolled
                    // back. BACKUP runs the plain update. filesToDelete defaults to an empty list.
                    text(if (variant == Variant.MAIN) updates.updateClient(url, version, delete)
                         else updates.plainUpdateClient(url, version, delete))
                }
                "/updateProgress" -> json(updates.state.toJson())
                "/updateStatus" -> json(updates.updateStatusJson())
                "/confirmUpdate" -> text(updates.confirm())
                "/rollbackUpdate" -> bool(updates.rollbackNow("rollback requested over the bridge"))
                "/clearFailedVersions" -> { updates.clearBlocklist(); bool(true) }

                "/downloadApiCalendar" -> {
                    // "0,0,0,0,5" splits into five values and passes. "1,2" gives two, and the
                    // early return answers 400 without calling the calendar.
                    val tunes = req("tunes").split(',')
                    if (tunes.size != 5) return Response(400, TEXT, "tunes: five comma-separated minutes")
                    val r = calendar.downloadApiCalendar(
                        req("city"), req("country"), tunes, req("calculation"), req("operation"))
                    // The calendar chooses the MIME type: preview answers JSON and download
                    // answers the calendar script, as the tests show.
                    Response(200, r.mime, r.body)
                }
                "/downloadCalendar" -> {
                    // The download goes to a temporary file first, so a bad download never
                    // replaces the installed calendar.
                    val tmp = Net.downloadToTemp(req("url"), CalendarFiles.main(paths))
                    val problem = CalendarFiles.problem(tmp)
                    // A file with a problem is deleted, and the answer is "false: " plus the
                    // reason, for example that it was cut short.
                    if (problem != null) {
                        tmp.delete()
                        text("false: $problem")
                    } else {
                        // The tests show that installing also brings the safe-mode copy in step
                        // with the main calendar.
                        CalendarFiles.installDownloaded(paths, tmp)
                        bool(true)
                    }
                }

                "/readFile" -> text(paths.remap(req("location")).readText())
                "/writeFile" -> {
                    // content is read before location, so a request missing both names content.
                    val content = req("content")
                    // remap turns legacy locations into files under this layout;
                    // /boot/lanranex.txt becomes the login file. Missing parent directories are
                    // created before writing.
                    val f = paths.remap(req("location"))
                    f.parentFile?.mkdirs()
                    f.writeText(content)
                    bool(true)
                }
                "/restorePristine" -> {
                    // A path that safeInstallPath rejects, such as ../boot/lanranex.txt, answers
                    // false.
                    val target = paths.safeInstallPath(req("path")) ?: return bool(false)
                    // The path relative to masjidRoot, e.g. js/jarrar.js, names the bundled
                    // pristine asset that replaces the installed file.
                    val rel = target.relativeTo(paths.masjidRoot).path
                    // No such bundled asset, e.g. js/none.js, answers false and leaves the target
                    // as it is.
                    val pristine = facade.openPristineAsset(rel) ?: return bool(false)
                    target.parentFile?.mkdirs()
                    // Both streams are closed whether or not the copy completes.
                    pristine.use { input -> target.outputStream().use { input.copyTo(it) } }
                    bool(true)
                }
                else -> Response(404, TEXT, "not found: $uri")
            }
        } catch (e: MissingParameter) {
            // The body is "missing parameter: " plus the name that req asked for.
            Response(400, TEXT, e.message!!)
        } catch (e: Exception) {
            // Failures are logged as warnings under the tag "bridge", with the path and the
            // exception.
            log.warn("bridge", "$uri failed: $e")
            // An exception with no message answers with its toString instead.
            Response(500, TEXT, e.message ?: e.toString())
        }
    }

    private fun text(body: String) = Response(200, TEXT, body)
    private fun json(body: String) = Response(200, "application/json", body)
    /**
     * Boolean operations answer the text "true" or "false".
     */
    private fun bool(ok: Boolean) = text(ok.toString())

    private companion object {
        // The MIME type of every text answer.
        const val TEXT = "text/plain"
    }
}
