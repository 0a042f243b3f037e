package com.lanranex.kiosk.bridge

import java.io.File
import java.io.IOException

/**
 * Single source of truth for the bridge's on-disk layout. Legacy absolute paths (web content, fs writes/reads, boot
 * config, backups) are translated here into locations under [root], so no caller hardcodes a path.
 */
class BridgePaths(root: File) {
    /** Writable bridge root; the directory above `masjid`. */
    val root: File = root
    /** The live web root. */
    val masjidRoot: File = File(root, "masjid")
    /** Bootstrap config directory. */
    val bootDir: File = File(root, "boot")

    val backupsRoot: File = File(root, "lanranex-backups")
    val clientBackup: File = File(backupsRoot, "client-previous")
    val pendingMarker: File = File(backupsRoot, "pending-update.json")
    val blocklistFile: File = File(backupsRoot, "failed-versions.json")
    /** Update lock file, kept outside masjid/ like the other controller bookkeeping. */
    val updateLockFile: File = File(backupsRoot, "update-in-progress.lock")
    /** Record of rollbacks that have not been confirmed yet. */
    val unconfirmedFile: File = File(backupsRoot, "unconfirmed-rollbacks.json")

    /** Client version file under the web root. */
    val clientVersionFile: File = File(masjidRoot, "clientVersion.txt")
    /** Server version file. */
    val serverVersionFile: File = File(root, "serverVersion.txt")
    /** Masjid identity file under the boot directory. */
    val loginFile: File = File(bootDir, "lanranex.txt")
    /** Clock file. */
    val clockFile: File = File(root, "clock.txt")

    /** Per-process event log file. */
    fun eventLogFile(processTag: String): File = File(root, "events-$processTag.jsonl")

    /** Strip historical absolute prefixes and re-root under [masjidRoot]; already-relative paths resolve there
     *  too. The result is confined to the sandbox root — if it would escape, it degrades to a file directly under
     *  `masjid/` instead. */
    @Throws(IOException::class)
    fun remap(location: String): File {
        val loc = location.replace('\\', '/')
        for (prefix in legacyPrefixes) {
            val p = prefix.replace('\\', '/')
            if (loc.startsWith(p)) {
                val rel = loc.removePrefix(p).trimStart('/')
                return confine(File(masjidRoot, rel))
            }
        }
        if (loc == "/boot/lanranex.txt") return loginFile
        if (loc.startsWith("/boot/")) return confine(File(bootDir, loc.removePrefix("/boot/")))
        return if (loc.startsWith("/")) confine(File(masjidRoot, loc.trimStart('/')))
        else confine(File(masjidRoot, loc))
    }

    /**
     * The containment gate for remote-delivered install paths: returns the resolved target under [masjidRoot], or
     * null when [rel] could escape it. Rejects blank/absolute/drive-qualified paths, any `..` segment (string check)
     * and anything whose canonical form isn't a descendant of `masjid/`.
     */
    fun safeInstallPath(rel: String?): File? {
        val s = (rel ?: "").trim().replace('\\', '/')
        if (s.isEmpty() || s.startsWith("/") || s.contains(':')) return null
        val segs = s.split('/').filter { it.isNotEmpty() && it != "." }
        if (segs.isEmpty() || segs.any { it == ".." }) return null
        val candidate = File(masjidRoot, segs.joinToString("/"))
        return try {
            val base = masjidRoot.canonicalFile.path
            val target = candidate.canonicalFile.path
            if (target == base || target.startsWith(base + File.separator)) candidate else null
        } catch (e: Exception) { null }
    }

    // Historical absolute web roots; both are re-rooted under masjidRoot.
    private val legacyPrefixes = listOf(
        "/var/www/html/Masjid",
        "C:\\Windows\\System32\\config\\systemprofile\\AppData\\Local\\Microsoft\\Masjid",
    )

    @Throws(IOException::class)
    private fun confine(target: File): File {
        val canon = target.canonicalFile
        val base = root.canonicalFile
        return if (canon.path == base.path || canon.path.startsWith(base.path + File.separator)) canon
        else File(masjidRoot, target.name)
    }
}
