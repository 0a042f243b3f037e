package com.lanranex.kiosk

import android.content.Context
import android.util.Log
import com.lanranex.kiosk.bridge.BridgePaths
import java.io.File

/**
 * Installs the bundled kiosk web UI (assets/masjid) into filesDir. A newer on-disk
 * clientVersion is kept; only a factory reset wipes user state and takes a fresh stamped
 * install.
 */
object AssetInstaller {

    private const val TAG = "LanranexAssets"

    /** Bridge paths rooted at filesDir. */
    fun paths(context: Context): BridgePaths = BridgePaths(context.filesDir)

    /** clientVersion of the bundled assets, or "?" if it can't be read. */
    fun bundledClientVersion(context: Context): String =
        try {
            context.assets.open("masjid/clientVersion.txt").bufferedReader().use { it.readLine() }?.trim() ?: "?"
        } catch (_: Exception) {
            "?"
        }

    /** clientVersion currently on disk, or null if nothing is installed yet. */
    fun installedClientVersion(paths: BridgePaths): String? = try {
        paths.clientVersionFile.readLines().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    /** Stamp recorded in masjid/.assetsVersion: the bundled clientVersion. */
    private fun assetStamp(context: Context): String {
        val base = bundledClientVersion(context)
        return if (BuildConfig.DEBUG) "$base" else base
    }

    /**
     * Segment-wise version compare (numeric when both sides are numeric, otherwise by string);
     * a missing segment counts as "0". A null version sorts before any other.
     */
    fun compareClientVersions(a: String?, b: String?): Int {
        if (a == null && b == null) return 0
        if (a == null) return -1
        if (b == null) return 1
        val pa = a.split('.').map { it.trim() }
        val pb = b.split('.').map { it.trim() }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val sa = pa.getOrElse(i) { "0" }
            val sb = pb.getOrElse(i) { "0" }
            val na = sa.toIntOrNull()
            val nb = sb.toIntOrNull()
            val c = if (na != null && nb != null) na.compareTo(nb) else sa.compareTo(sb)
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Should the bundled assets replace what's in masjid/?
     *
     * - first install (no index.html): always.
     * - stamp unchanged: never.
     * - on-disk clientVersion NEWER than the bundle's: keep it.
     * - on-disk clientVersion missing or OLDER: replace.
     * - versions EQUAL: replace when no stamp is recorded; otherwise only in debug builds.
     */
    fun shouldInstall(
        currentStamp: String?,
        bundledStamp: String,
        installedVersion: String?,
        bundledVersion: String,
        installPresent: Boolean,
        debug: Boolean = BuildConfig.DEBUG,
    ): Boolean = when {
        !installPresent -> true
        currentStamp == bundledStamp -> false
        compareClientVersions(installedVersion, bundledVersion) > 0 -> false
        compareClientVersions(installedVersion, bundledVersion) < 0 -> true
        currentStamp == null -> true // stamp-less recovery of an older install
        else -> debug
    }

    // Files kept once present; only a factory reset overwrites them.
    private val DEVICE_OWNED = setOf(
        "js/calendar.js",
        "safemode/adhans/calendar.js",
        "lanranex.txt",
    )

    /** Extract the bundled web UI when [shouldInstall] says so. */
    fun ensureInstalled(context: Context): Boolean {
        val paths = paths(context)
        val installed = File(paths.masjidRoot, ".assetsVersion")
        val bundledStamp = assetStamp(context)
        val current = try {
            installed.readText().trim()
        } catch (_: Exception) {
            null
        }
        // Gate on index.html, not dir existence, so an empty or partial masjid/ gets reinstalled.
        val present = File(paths.masjidRoot, "index.html").exists()
        val bundleVer = bundledClientVersion(context)
        val diskVer = if (present) installedClientVersion(paths) else null
        if (shouldInstall(current, bundledStamp, diskVer, bundleVer, present)) {
            Log.i(TAG, "installing web assets ($current -> $bundledStamp, on disk $diskVer)")
            copyTree(context, "masjid", paths.masjidRoot, overwriteDeviceOwned = false)
            installed.writeText(bundledStamp)
            return true
        }
        if (compareClientVersions(diskVer, bundleVer) > 0) {
            Log.i(TAG, "keeping OTA install $diskVer (APK bundles $bundleVer)")
        }
        return false
    }

    /** Recovery: wipe user state and reinstall a pristine copy. */
    fun factoryReset(context: Context) {
        val paths = paths(context)
        paths.masjidRoot.deleteRecursively()
        paths.bootDir.deleteRecursively()
        paths.backupsRoot.deleteRecursively()
        copyTree(context, "masjid", paths.masjidRoot, overwriteDeviceOwned = true)
        File(paths.masjidRoot, ".assetsVersion").writeText(assetStamp(context))
    }

    /** Sync `assets/<assetDir>` into `dest`. Overwrites code/config always; never overwrites
     * existing device markers unless [overwriteDeviceOwned] (factory reset). */
    private fun copyTree(context: Context, assetDir: String, dest: File, overwriteDeviceOwned: Boolean) {
        val am = context.assets
        fun walk(rel: String) {
            val full = if (rel.isEmpty()) assetDir else "$assetDir/$rel"
            val children = am.list(full) ?: return
            if (children.isEmpty()) {
                if (!overwriteDeviceOwned && rel in DEVICE_OWNED && File(dest, rel).exists()) return
                val out = File(dest, rel)
                out.parentFile?.mkdirs()
                am.open(full).use { input -> out.outputStream().use { input.copyTo(it, 64 * 1024) } }
            } else {
                File(dest, rel).mkdirs()
                for (child in children) walk(if (rel.isEmpty()) child else "$rel/$child")
            }
        }
        dest.mkdirs()
        walk("")
    }
}
