package com.lanranex.kiosk.bridge

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Update engine.
 *
 * Two paths share one single-writer slot:
 *   • [updateClient]   — the full flow (backup → extract → pending →
 *     relaunch), behind a blocklist and the busy lock, with its own result
 *     strings ("true" / "busy" / "blocked" / "error"),
 *   • [plainUpdateClient] — the backup endpoint's simple extract-and-write
 *     (no backup, no watchdog).
 *
 * An update interrupted mid-extract is rolled back on the next launch via
 * the pending marker.
 */
class UpdateManager(
    private val paths: BridgePaths,
    private val facade: SystemFacade,
    val state: UpdateState,
    private val clock: () -> Long = System::currentTimeMillis,
    private val mono: () -> Long = System::nanoTime,
    private val confirmTimeoutMin: Double = 15.0,
    /** True when the main web app contacted the bridge recently. */
    private val mainAppRecentlySeen: () -> Boolean = { true },
    /** How long the "updated" page shows before the kiosk relaunches. */
    private val postUpdateRestartDelayMs: Long = 8_000L,
) {
    @Volatile private var pendingStartedMono: Long? = null
    @Volatile private var updateInFlight: Boolean = false

    // ── Update busy lock ──────────────────────────────────────────────────
    //
    // Only one update may write the client tree at a time. The slot is held
    // in memory by this process and mirrored to an on-disk lockfile, so a
    // lock left behind by another writer also reads as busy until it ages out.

    /**
     * True while the lockfile exists and its mtime is within
     * [UPDATE_LOCK_STALE_MS] of now (in either direction). A stale lock, or
     * one stamped too far in the future after a clock jump, is deleted and
     * reported as not fresh.
     */
    private fun lockFileFresh(): Boolean {
        val stamped = try { paths.updateLockFile.lastModified() } catch (e: Exception) { return false }
        if (stamped <= 0L) return false
        val now = try { clock() } catch (e: Exception) { return false }
        val age = now - stamped
        if (kotlin.math.abs(age) > UPDATE_LOCK_STALE_MS) {
            try { paths.updateLockFile.delete() } catch (e: Exception) {}
            return false
        }
        return true
    }

    private fun lockOwner(): String? =
        try { JSONObject(paths.updateLockFile.readText()).optString("owner") } catch (e: Exception) { null }

    /** Run a flow under the single-writer slot. A held slot short-circuits to
     *  [busy] without touching anything. The lockfile is written on acquire
     *  and deleted (best-effort) on release. */
    private fun <T> withUpdateSlot(owner: String, busy: T, body: () -> T): T {
        val acquired = synchronized(updateSlotLock) {
            if (slotHeldByUs || lockFileFresh()) false
            else { slotHeldByUs = true; true }
        }
        if (!acquired) return busy
        try {
            // Diagnostic stamp only (wall-clock epoch seconds, like every
            // marker here).
            try {
                paths.backupsRoot.mkdirs()
                paths.updateLockFile.writeText(JSONObject()
                    .put("owner", owner)
                    .put("at", clock() / 1000.0).toString())
            } catch (e: Exception) {}
            return body()
        } finally {
            try { paths.updateLockFile.delete() } catch (e: Exception) {}
            synchronized(updateSlotLock) { slotHeldByUs = false }
        }
    }

    // MARK: - Blocklist

    /** Versions this device quarantined after rolling back. Writes are
     *  serialised so no store is lost; an unreadable file reads as empty. */
    fun blockedVersions(): List<String> = synchronized(blocklistLock) { readBlocklist() }

    private fun readBlocklist(): MutableList<String> {
        return try {
            val arr = JSONArray(paths.blocklistFile.readText())
            MutableList(arr.length()) { arr.getString(it) }
        } catch (e: Exception) { mutableListOf() }
    }

    /** Record a known-bad version so a re-deploy of it is refused. */
    fun blockVersion(version: String?) {
        if (version.isNullOrEmpty()) return
        synchronized(blocklistLock) {
            val list = readBlocklist()
            if (list.contains(version)) return
            list.add(version)
            writeBlocklist(list)
        }
    }

    fun clearBlocklist() = synchronized(blocklistLock) { writeBlocklist(emptyList()) }

    private fun writeBlocklist(versions: List<String>) {
        try {
            paths.backupsRoot.mkdirs()
            paths.blocklistFile.writeText(JSONArray(versions).toString())
        } catch (e: Exception) {}
    }

    // MARK: - Client backup / restore

    // After a partial extract the tree is a hybrid of old and new files, so
    // re-taking the backup from it would overwrite the only intact copy of
    // the old version.
    private fun treeIsMidExtract(): Boolean =
        phaseOf(readMarker()) == PHASE_EXTRACTING && paths.pendingMarker.exists()

    private fun backupClient(): Boolean {
        if (treeIsMidExtract()) {
            val usable = File(paths.clientBackup, "index.html").exists()
            EventLog.shared.warn("update", "tree is mid-extract from an earlier run — keeping the existing backup (usable: $usable)")
            return usable
        }
        return try {
            paths.backupsRoot.mkdirs()
            if (paths.clientBackup.exists()) paths.clientBackup.deleteRecursively()
            paths.masjidRoot.copyRecursively(paths.clientBackup, overwrite = true)
            File(paths.clientBackup, "index.html").exists()
        } catch (e: Exception) { false }
    }

    /**
     * Restore the backup over the client tree, then prune anything in the
     * live tree the backup doesn't contain (only when the backup looks
     * complete). Device-owned files are never rollback targets.
     *
     * [trustLiveDeviceFiles] says whether the live device-owned files are
     * kept over the backup's copies.
     *
     * If the copy throws, the result is whether the live index.html matches
     * the backup's.
     */
    private fun restoreClient(trustLiveDeviceFiles: Boolean = true): Boolean {
        if (!File(paths.clientBackup, "index.html").exists()) return false
        return try {
            val saved = if (trustLiveDeviceFiles) snapshotDeviceFiles() else emptyMap()
            paths.clientBackup.copyRecursively(paths.masjidRoot, true)
            pruneFilesNotIn(paths.clientBackup)
            restoreDeviceFiles(saved)
            File(paths.masjidRoot, "index.html").exists()
        } catch (e: Exception) {
            try {
                java.util.Arrays.equals(
                    File(paths.clientBackup, "index.html").readBytes(),
                    File(paths.masjidRoot, "index.html").readBytes()
                )
            } catch (e2: Exception) { false }
        }
    }

    private fun pruneFilesNotIn(backup: File) {
        // Pruning against an incomplete backup would tear out live files.
        val entryPoints = listOf("index.html", "lanranex.html", "js/jarrar.js", "css/jarrar.css")
        if (entryPoints.any { !File(backup, it).exists() }) {
            EventLog.shared.warn("update", "backup looks incomplete — restoring over the top without pruning")
            return
        }
        try {
            val root = paths.masjidRoot.canonicalFile.path
            paths.masjidRoot.walkBottomUp().forEach { f ->
                try {
                    val p = f.canonicalFile.path
                    // Never prune AT the root and never prune outside it.
                    if (p == root || !p.startsWith(root + File.separator)) return@forEach
                    val rel = f.relativeTo(paths.masjidRoot).path.replace(File.separatorChar, '/')
                    if (deviceOwnedFiles.contains(rel)) return@forEach
                    if (!File(backup, rel).exists()) {
                        f.delete()
                    }
                } catch (e2: Exception) {}
            }
        } catch (e: Exception) {}
    }

    // Never a rollback target: the calendars belong to this device's
    // provisioning and lanranex.txt is the device-identity file.
    private val deviceOwnedFiles = listOf(
        "js/calendar.js", "safemode/adhans/calendar.js", "lanranex.txt"
    )

    private fun snapshotDeviceFiles(): Map<String, ByteArray> {
        val saved = linkedMapOf<String, ByteArray>()
        for (rel in deviceOwnedFiles) {
            val f = File(paths.masjidRoot, rel)
            if (f.exists()) try { saved[rel] = f.readBytes() } catch (e: Exception) {}
        }
        return saved
    }

    private fun restoreDeviceFiles(saved: Map<String, ByteArray>) {
        for ((rel, blob) in saved) {
            val f = File(paths.masjidRoot, rel)
            try {
                f.parentFile?.mkdirs()
                f.writeBytes(blob)
            } catch (e: Exception) {}
        }
    }

    // MARK: - Pending marker (the watchdog's ledger)

    private fun readMarker(): JSONObject? = try {
        JSONObject(paths.pendingMarker.readText())
    } catch (e: Exception) { null }

    private fun writeMarker(version: String, previousVersion: String?, phase: String) {
        armPendingClock()
        try {
            paths.backupsRoot.mkdirs()
            val o = JSONObject()
            o.put("version", version)
            o.put("previousVersion", previousVersion ?: JSONObject.NULL)
            o.put("startedAt", clock() / 1000.0)   // wall-clock stamp, fallback for pendingAgeMinutes
            o.put("phase", phase)
            paths.pendingMarker.writeText(o.toString())
        } catch (e: Exception) {}
    }

    // "extracting" is written before the tree is touched; "pending" once the
    // tree holds the new code, standing until confirm() or the watchdog rolls
    // back. A marker with no phase is pending.
    private fun phaseOf(marker: JSONObject?): String =
        marker?.optString("phase", PHASE_PENDING) ?: PHASE_PENDING

    // Elapsed pending-age runs on the injected monotonic clock; the wall-clock
    // startedAt stamp is the cross-restart fallback.
    private fun armPendingClock() { pendingStartedMono = mono() }

    private fun clearPendingMarker() {
        pendingStartedMono = null
        try { paths.pendingMarker.delete() } catch (e: Exception) {}
    }

    private fun pendingAgeMinutes(pending: JSONObject): Double {
        pendingStartedMono?.let { return (mono() - it) / 6.0e10 }
        // No monotonic reference in this process — fall back to the wall
        // stamp, but validate it: a missing, negative or implausibly old age
        // would make the watchdog roll back instantly.
        val startedAt = pending.optDouble("startedAt", 0.0)
        val age = (clock() / 1000.0 - startedAt) / 60.0
        if (startedAt <= 0.0 || age < 0.0 || age > MAX_PLAUSIBLE_AGE_MIN) {
            EventLog.shared.warn("update",
                "pending marker has an impossible age (${age.toLong()} min) — the clock jumped; restarting the confirmation window")
            // Re-stamp for the next fallback read too.
            try {
                pending.put("startedAt", clock() / 1000.0)
                paths.pendingMarker.writeText(pending.toString())
            } catch (e: Exception) {}
            armPendingClock()
            return 0.0
        }
        // Arm the monotonic clock as of the valid wall-clock stamp.
        pendingStartedMono = mono() - (age * 6.0e10).toLong()
        return age
    }

    /** Keep the installed update: drops the pending marker. */
    fun confirm(): String {
        if (!paths.pendingMarker.exists()) return "nothing-pending"
        clearPendingMarker()
        return "confirmed"
    }

    /**
     * Restore the previous client, drop the pending marker, and (optionally)
     * quarantine a pending version. Tolerant of a missing marker. Relaunches
     * the kiosk after a successful restore.
     */
    @JvmOverloads
    @Synchronized
    fun rollbackNow(reason: String, blocklist: Boolean = true): Boolean {
        val marker = readMarker()
        val bad = marker?.optString("version")
        // Live device-owned files are only trusted when the tree is not
        // mid-extract.
        val okRestore = restoreClient(
            trustLiveDeviceFiles = marker == null || phaseOf(marker) != PHASE_EXTRACTING
        )
        if (okRestore) {
            // Roll back the recorded version too, so the next check doesn't
            // treat the restored tree as the new version.
            val previous = marker?.optString("previousVersion")
            if (!previous.isNullOrEmpty()) {
                try { paths.clientVersionFile.writeText(previous + "\n") } catch (e: Exception) {}
            }
            if (blocklist && phaseOf(marker) == PHASE_PENDING) blockVersion(bad)
            clearPendingMarker()
        } else if (marker != null) {
            // Flag the failed restore on disk; the watchdog skips such markers.
            try { marker.put("rollbackFailed", true); paths.pendingMarker.writeText(marker.toString()) }
            catch (e: Exception) {}
        }
        if (okRestore) facade.restartKiosk()
        return okRestore
    }

    /** Bridge-start recovery. Deletes leftover temp downloads, then rolls
     *  back an update interrupted mid-extract or one whose earlier rollback
     *  failed. A plain pending marker is left to the watchdog. */
    fun recoverInterruptedUpdate(): Boolean {
        if (updateInFlight || slotHeldByUs) return false
        // The full flow ("bridge-main") runs in this process, which holds no
        // slot: a fresh lockfile of it was left by a run that was killed.
        if (lockFileFresh()) {
            if (lockOwner() != MAIN_FLOW_OWNER) return false
            try { paths.updateLockFile.delete() } catch (e: Exception) {}
        }
        try { paths.root.listFiles { f ->
            f.name.startsWith("lanranex-ota") && f.name.endsWith(".zip")
        }?.forEach { it.delete() } } catch (e: Exception) {}

        val marker = readMarker() ?: return false

        val phase = phaseOf(marker)
        if (phase == PHASE_PENDING && !marker.optBoolean("rollbackFailed", false)) return false
        return rollbackNow("interrupted during $phase")
    }

    /** True while an update is running in this process or a fresh update
     *  lockfile exists. */
    private fun updateInProgressAnywhere(): Boolean =
        updateInFlight || lockFileFresh()

    // MARK: - Watchdog

    // Per-version tally of reverts that did not blame the update. Reported in
    // updateStatusJson as revertedWithoutBlame.
    private fun unconfirmedRecord(): JSONObject =
        try { JSONObject(paths.unconfirmedFile.readText()) } catch (e: Exception) { JSONObject() }

    private fun noteUnconfirmedRollback(version: String?, reason: String) {
        if (version.isNullOrEmpty()) return
        try {
            val record = unconfirmedRecord()
            val entry = record.optJSONObject(version) ?: JSONObject()
            entry.put("count", entry.optInt("count", 0) + 1)
            entry.put("reason", reason)
            entry.put("at", clock() / 1000.0)          // diagnostic wall-clock stamp
            record.put(version, entry)
            paths.backupsRoot.mkdirs()
            paths.unconfirmedFile.writeText(record.toString())
        } catch (e: Exception) {}
    }

    /** One watchdog pass. Rolls back a pending update that has not been
     *  confirmed within [confirmTimeoutMin]; it only blames the version when
     *  the main app has been seen recently. */
    fun watchdogTick() {
        try {
            if (updateInProgressAnywhere()) return
            val marker = readMarker() ?: return
            if (phaseOf(marker) != PHASE_PENDING) return
            if (marker.optBoolean("rollbackFailed", false)) return

            val ageMin = pendingAgeMinutes(marker)
            if (ageMin < confirmTimeoutMin) return

            val version = marker.optString("version")
            if (mainAppRecentlySeen()) {
                rollbackNow("not confirmed after ${ageMin.toInt()} minutes")
                return
            }
            // The web app never ran on this device. Revert once without
            // blame; a second time, leave it installed rather than loop.
            val hadPriorClientRevert =
                (unconfirmedRecord().optJSONObject(version)?.optInt("count", 0) ?: 0) > 0
            if (hadPriorClientRevert) {
                EventLog.shared.warn("update", "$version already reverted once on a device that does not run the main app — leaving it installed rather than looping")
                clearPendingMarker()
                return
            }
            noteUnconfirmedRollback(version, "main app never contacted the bridge (device is not booted into lanranex.html)")
            rollbackNow("not confirmed after ${ageMin.toInt()} minutes, and the main app never ran", blocklist = false)
        } catch (e: Exception) {}
    }

    /**
     * Status of the pending update, the backup, the blocklist and the
     * unblamed reverts, as JSON.
     */
    @Throws(JSONException::class)
    fun updateStatusJson(): String {
        val marker = readMarker()
        val out = JSONObject()
        out.put("pending", marker ?: JSONObject.NULL)
        out.put("minutesWaiting", if (marker != null)
            Math.round(pendingAgeMinutes(marker) * 10) / 10.0 else 0)
        // Whether a rollback is possible on this device at all.
        out.put("backupAvailable", File(paths.clientBackup, "index.html").exists())
        out.put("blockedVersions", JSONArray(blockedVersions()))
        out.put("revertedWithoutBlame", unconfirmedRecord())
        out.put("updateRunning", updateInProgressAnywhere())
        return out.toString()
    }

    // MARK: - Download + extract

    /**
     * Streaming download to a temp zip, then an extract into [dest] that
     * skips entries resolving outside it (Zip-Slip guard). The temp zip is
     * always deleted.
     */
    @Throws(IOException::class)
    fun downloadAndExtract(url: String, dest: File) {
        val (stream, total) = Net.openStream(url)
        state.bytesTotal = total
        state.uLog("Downloading " + (if (total > 0) Net.humanBytes(total) else "update"), "download", 0)
        paths.root.mkdirs()
        val tmpZip = File.createTempFile("lanranex-ota", ".zip", paths.root)
        try {
            // Stream to disk (the file is large; never hold it in memory).
            var done = 0L
            var lastReport = -1
            stream.use { ins ->
                tmpZip.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val r = ins.read(buf)
                        if (r <= 0) break
                        out.write(buf, 0, r)
                        done += r
                        if (total > 0) {
                            val p = (done * 100 / total).toInt()
                            if (p != lastReport && p % 2 == 0) {
                                lastReport = p
                                state.bytesDone = done
                                state.uLog("${Net.humanBytes(done)} of ${Net.humanBytes(total)}", "download", p)
                            }
                        }
                    }
                }
            }
            state.uLog("Download complete (${Net.humanBytes(done)})", "download", 100)

            java.util.zip.ZipFile(tmpZip).use { zip ->
                val entries = java.util.Collections.list(zip.entries())
                state.uLog("Extracting ${entries.size} files", "extract", 0)
                entries.forEachIndexed { i, e ->
                    // Zip-Slip guard: never write outside dest.
                    val out = File(dest, e.name)
                    val root = dest.canonicalPath
                    val real = out.canonicalPath
                    if (real != root && !real.startsWith(root + File.separator)) return@forEachIndexed
                    if (e.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        zip.getInputStream(e).use { ins -> out.outputStream().use { o -> ins.copyTo(o, 64 * 1024) } }
                    }
                    if (i % 10 == 0 || i == entries.size - 1)
                        state.uLog("${i + 1} / ${entries.size} files", "extract", (i + 1) * 100 / Math.max(1, entries.size))
                }
                state.uLog("Extraction complete", "extract", 100)
            }
        } finally {
            tmpZip.delete()
        }
    }

    // MARK: - File cleanup
    //
    // filesToDelete is a whitespace-separated list of install-relative paths
    // ("None" or empty means nothing to delete).
    fun checkDelete(filesToDelete: String): Int {
        var removed = 0
        if (filesToDelete.isEmpty() || filesToDelete == "None") return removed
        val names = filesToDelete.split(Regex("\\s+")).filter { it.isNotEmpty() }
        for (name in names) {
            // Paths that resolve outside the install are refused.
            val f = paths.safeInstallPath(name)
            if (f == null) {
                EventLog.shared.warn("update", "refusing to delete '$name' — outside the install")
                continue
            }
            try {
                if (f.exists()) {
                    if (f.isDirectory) f.deleteRecursively() else f.delete()
                    removed++
                }
            } catch (e: Exception) {
                EventLog.shared.warn("update", "could not delete '$name': ${e.message}")
            }
        }
        return removed
    }

    // MARK: - The full update flow

    /**
     * Result strings:
     *   "blocked" — this device already rolled this version back,
     *   "busy"    — an update is already running,
     *   "true"    — applied (the kiosk is relaunching),
     *   "error"   — failed; the previous version is restored when a backup
     *               was taken, otherwise the partial update is left as-is.
     */
    fun updateClient(updateURL: String, version: String, filesToDelete: String): String {
        if (blockedVersions().contains(version)) return "blocked"
        return withUpdateSlot(MAIN_FLOW_OWNER, "busy") {
            updateInFlight = true
            try {
                runUpdateClient(updateURL, version, filesToDelete)
            } finally {
                updateInFlight = false
            }
        }
    }

    // Runs with the update slot held.
    private fun runUpdateClient(updateURL: String, version: String, filesToDelete: String): String {
        state.reset(version)
        state.uLog("Update $version requested", "prepare", 10)
        // Show the updating page before the backup starts.
        facade.navigateTo("updatingSystem.html")

        val previousVersion = try { paths.clientVersionFile.readLines().firstOrNull()?.trim() } catch (e: Exception) { null }

        state.uLog("Saving a rollback copy of the current install", "backup", 10)
        val backupReady = backupClient()
        state.uLog("Backup ${if (backupReady) "ready" else "FAILED - rollback disabled"}", "backup", 100)
        // Protect the device-owned files across extraction; they are written
        // back after both success and failure.
        val deviceFiles = snapshotDeviceFiles()

        // "extracting" must be on disk before the tree is touched, so a kill
        // during extraction is rolled back on the next start. Only a usable
        // backup earns a marker: without one there is nothing to roll back to.
        if (backupReady) writeMarker(version, previousVersion, PHASE_EXTRACTING)

        try {
            downloadAndExtract(updateURL, paths.masjidRoot)
        } catch (e: Exception) {
            state.fail(e.message ?: e.toString())
            if (backupReady) {
                state.uLog("Restoring the previous version", "error")
                if (rollbackNow("update failed: ${e.message}")) {
                    state.uLog("Previous version restored — the mosque is back on its old build", "error")
                } else {
                    state.uLog("RESTORE FAILED — manual recovery needed", "error")
                }
            } else {
                state.uLog("No backup was taken, cannot restore automatically", "error")
            }
            restoreDeviceFiles(deviceFiles)
            return "error"
        }

        state.uLog("Restoring this mosque's calendar and login", "finalise", 20)
        try {
            // Device-owned files over whatever extraction just wrote.
            restoreDeviceFiles(deviceFiles)
            paths.clientVersionFile.writeText(version + "\n")
            state.uLog("Version set to $version", "finalise", 60)
        } catch (e: Exception) {
            state.fail("finalise failed: ${e.message}")
            if (backupReady) rollbackNow("finalise failed: ${e.message}")
            return "error"
        }

        try {
            val n = checkDelete(filesToDelete)
            if (n > 0) state.uLog("Removed $n obsolete file(s)", "finalise")
        } catch (e: Exception) { state.uLog("Cleanup of \"$filesToDelete\" failed and was ignored: ${e.message}", "finalise") }
        state.uLog("Cleanup done", "finalise", 100)
        state.uLog("Update $version installed", "done", 100)

        // Pending, not committed: confirm() keeps it, the watchdog rolls back
        // if no confirmation arrives.
        if (backupReady) writeMarker(version, previousVersion, PHASE_PENDING)
        else try { paths.pendingMarker.delete() } catch (e: Exception) {}

        // Brief beat so the updatingSystem page shows its log before the
        // kiosk relaunches onto the fresh bundle.
        Thread {
            try { Thread.sleep(postUpdateRestartDelayMs) } catch (e: InterruptedException) {}
            facade.restartKiosk()
        }.start()
        return "true"
    }

    // MARK: - The plain backup-endpoint path (no backup, no watchdog)

    /**
     * Download, extract and record the version. Returns "true", or a
     * "blocked: …", "busy: …" or "error: …" message. Shares the single-writer
     * slot with [updateClient].
     */
    fun plainUpdateClient(updateURL: String, version: String, filesToDelete: String): String {
        if (blockedVersions().contains(version)) {
            return "blocked: this device rolled back $version already. Fix the release and bump the version, or call /clearFailedVersions on port 5000 first."
        }
        return withUpdateSlot("bridge-backup", "busy: an update is already running on port 5000") {
            updateInFlight = true
            val deviceFiles = snapshotDeviceFiles()
            try {
                try {
                    downloadAndExtract(updateURL, paths.masjidRoot)
                } catch (e: Exception) {
                    restoreDeviceFiles(deviceFiles)
                    return@withUpdateSlot "error: ${e.message ?: e.toString()}"
                }
                restoreDeviceFiles(deviceFiles)
                try {
                    // Extracted-but-unrecorded is an error, not a success.
                    paths.clientVersionFile.writeText(version + "\n")
                } catch (e: Exception) {
                    return@withUpdateSlot "error: extracted but could not write clientVersion.txt (${e.message})"
                }
                // This install replaces any full update still awaiting
                // confirmation; the watchdog must not roll it back.
                clearPendingMarker()
                // Best-effort: a failed cleanup never turns a complete
                // install into an error.
                try { checkDelete(filesToDelete) } catch (e: Exception) {
                    EventLog.shared.warn("update", "cleanup of '$filesToDelete' failed and was ignored")
                }
                Thread {
                    try { Thread.sleep(postUpdateRestartDelayMs) } catch (e: InterruptedException) {}
                    facade.restartKiosk()
                }.start()
                return@withUpdateSlot "true"
            } finally {
                updateInFlight = false
            }
        }
    }

    companion object {
        const val MAX_PLAUSIBLE_AGE_MIN = 1440.0
        const val PHASE_EXTRACTING = "extracting"
        const val PHASE_PENDING = "pending"
        const val UPDATE_LOCK_STALE_MS = 2_700_000L
        /** Lockfile owner of the full flow, which only this process runs. */
        private const val MAIN_FLOW_OWNER = "bridge-main"

        /** True while this process holds the update slot (guarded by
         *  [updateSlotLock]). */
        @Volatile private var slotHeldByUs = false
        private val blocklistLock = Any()
        private val updateSlotLock = Any()
    }
}
