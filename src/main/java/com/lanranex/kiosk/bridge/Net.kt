package com.lanranex.kiosk.bridge

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Locale

/**
 * HTTP(S) helpers. HTTPS connections opened through [open] check the
 * server's certificate and host name as the platform does.
 *
 * Downloads go to a ".part" temp file that is committed (renamed onto the
 * destination) only after the transfer completed.
 */
object Net {

    /**
     * Open a connection with redirects followed and both connect and read
     * timeouts set to [timeoutMs].
     */
    fun open(urlStr: String, timeoutMs: Int = 30000): URLConnection {
        val conn = URL(urlStr).openConnection()
        if (conn is HttpURLConnection) {
            conn.instanceFollowRedirects = true
        }
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        return conn
    }

    fun openHttp(urlStr: String, timeoutMs: Int = 30000) = open(urlStr, timeoutMs) as HttpURLConnection

    /** Stream [urlStr] into dest+".part". Deletes the partial file on
     *  failure and rethrows. Returns the temp file; see [commit]. */
    fun downloadToTemp(urlStr: String, dest: File): File {
        dest.parentFile?.mkdirs()
        val tmp = File(dest.parentFile, dest.name + ".part")
        val conn = open(urlStr)
        try {
            conn.getInputStream().use { input ->
                FileOutputStream(tmp).use { out -> input.copyTo(out, 65536) }
            }
            return tmp
        } catch (e: Exception) {
            tmp.delete()
            throw e
        } finally {
            (conn as? HttpURLConnection)?.disconnect()
        }
    }

    /** Move the temp file onto dest, overwriting it. */
    fun commit(tmp: File, dest: File) {
        if (!tmp.renameTo(dest)) {
            // remove an existing dest and retry; copy if renaming still fails
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
        }
    }

    /** downloadToTemp+commit in one call. */
    fun download(urlStr: String, dest: File) {
        commit(downloadToTemp(urlStr, dest), dest)
    }

    /** Plain-text fetch, decoded as UTF-8. */
    fun fetchText(urlStr: String, timeoutMs: Int = 30000): String {
        val conn = open(urlStr, timeoutMs)
        return try {
            conn.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            (conn as? HttpURLConnection)?.disconnect()
        }
    }

    /** InputStream + declared content length, or (stream,0) when unknown. */
    fun openStream(urlStr: String): Pair<InputStream, Long> {
        val conn = open(urlStr)
        val len = try { conn.contentLengthLong } catch (e: Exception) { -1L }
        return conn.getInputStream() to (if (len > 0) len else 0L)
    }

    fun humanBytes(n: Long): String = when {
        n >= 1048576L -> "%.1f MB".format(Locale.US, n / 1048576.0)
        n >= 1024L -> "%.0f KB".format(Locale.US, n / 1024.0)
        else -> "$n B"
    }
}
