/*
 * Streams an APK into a PackageInstaller session pinned to this app's own package and commits it.
 * The outcome arrives later by a package-targeted broadcast. A true return only means the commit
 * was issued; write failures abandon the session and rethrow.
 */
package com.lanranex.kiosk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

/**
 * Silent self-update via PackageInstaller.
 */
object ApkInstaller {

    const val ACTION_INSTALL_RESULT = "com.lanranex.kiosk.INSTALL_RESULT"

    /** Commits a new session; the result lands on [ACTION_INSTALL_RESULT] (package = our own). */
    fun installSilently(context: Context, apk: File): Boolean {
        val pi = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        // The session id doubles as the PendingIntent request code, giving each install its own
        // result intent.
        val sessionId = pi.createSession(params)
        pi.openSession(sessionId).use { session ->
            try {
                session.openWrite("lanranex.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                    session.fsync(out)
                }
            } catch (e: Exception) {
                session.abandon()
                throw e
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val result = PendingIntent.getBroadcast(
                context, sessionId,
                Intent(ACTION_INSTALL_RESULT).setPackage(context.packageName), flags,
            )
            session.commit(result.intentSender)
        }
        return true
    }
}
