/*
 * Runs the local HTTP bridge as a foreground service. onCreate posts the notification first,
 * attaches the event log to a per-variant file, builds an UpdateManager and a single-thread
 * scheduler, then binds a NanoBridge over a BridgeCore on the port the class chooses. Only the
 * MAIN variant schedules the alarm and runs update recovery, calendar reconciling and the clock
 * check, once, on the scheduler thread. Every variant then ticks each minute on that same thread.
 * Subclasses change port, variant, channelId and buildFacade. onDestroy stops the server and the
 * scheduler and clears the bound flag.
 */
package com.lanranex.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.lanranex.kiosk.bridge.BridgeCore
import com.lanranex.kiosk.bridge.BridgePaths
import com.lanranex.kiosk.bridge.CalendarFiles
import com.lanranex.kiosk.bridge.Diagnostics
import com.lanranex.kiosk.bridge.EventLog
import com.lanranex.kiosk.bridge.NanoBridge
import com.lanranex.kiosk.bridge.UpdateManager
import com.lanranex.kiosk.bridge.UpdateState
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The MAIN kiosk's local HTTP bridge: [BridgeCore] behind [NanoBridge] on 127.0.0.1:5000, in the foreground.
 * [BackupBridgeService] runs the BACKUP variant on port 3000 in its own process.
 */
open class BridgeService : Service() {

    /**
     * Used both as the listening port and as the foreground notification id in goForeground, so
     * the 5000 and 3000 bridges post separate notifications.
     */
    open val port = 5000
    open val variant = BridgeCore.Variant.MAIN
    open val channelId = "lanranex-bridge"

    open fun buildFacade(): AndroidSystemFacade = AndroidSystemFacade(this)

    private var server: NanoBridge? = null
    private var ticker: ScheduledExecutorService? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        goForeground()
        val paths = AssetInstaller.paths(this)
        val main = variant == BridgeCore.Variant.MAIN
        // Each variant writes its own event log file, "main" or "backup", so the two processes
        // never share one file.
        EventLog.shared.attachFile(paths.eventLogFile(if (main) "main" else "backup"))
        val facade = buildFacade()
        // The lambda is read each time it is called, not now, so it reflects the latest request
        // that BridgeCore.handle stamped into mainAppSeenAt.
        val updates = UpdateManager(
            paths, facade, UpdateState(),
            mainAppRecentlySeen = { Diagnostics.shared.mainAppRecentlySeen(MAIN_APP_SEEN_MIN) },
        )
        // The startup work and the minute ticks share this one thread, so they run in submission
        // order and never overlap.
        val tick = Executors.newSingleThreadScheduledExecutor()
        ticker = tick
        if (main) {
            AlarmReceiver.schedule(this)
            // Off the main thread: these touch files and the root shell.
            tick.execute {
                updates.recoverInterruptedUpdate()
                CalendarFiles.reconcile(paths)
                ClockGuard.check(paths, facade)
            }
        }
        // The first tick comes one minute after start. By then the startup block submitted above
        // has run or is running ahead of it.
        tick.scheduleAtFixedRate({ minuteTick(paths, updates, main) }, 1, 1, TimeUnit.MINUTES)

        // The client version is passed as a function, so /health reports the version installed at
        // the time of each request, including after an update.
        val core = BridgeCore(variant, facade, paths, updates, { AssetInstaller.installedClientVersion(paths) })
        try {
            // The second argument makes NanoHTTPD's threads daemons. If the port cannot be bound,
            // the IOException is only logged: the service keeps running without a server, and
            // bridgeBound is not set.
            server = NanoBridge(port, core).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
            Diagnostics.shared.bridgeBound = true
            Diagnostics.shared.bridgePort = port
            EventLog.shared.info("bridge", "${variant.name} bridge listening on 127.0.0.1:$port")
        } catch (e: IOException) {
            EventLog.shared.error("bridge", "${variant.name} bridge could not listen on 127.0.0.1:$port: ${e.message}")
        }
    }

    /**
     * Sticky, so the system may recreate the service after killing it. The start intent itself
     * carries nothing this service reads.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        server?.stop()
        server = null
        // shutdownNow also interrupts a tick that is running at that moment.
        ticker?.shutdownNow()
        Diagnostics.shared.bridgeBound = false
        EventLog.shared.flush()
        super.onDestroy()
    }

    /** Once a minute; the update watchdog and the clock record are the MAIN bridge's. */
    private fun minuteTick(paths: BridgePaths, updates: UpdateManager, main: Boolean) {
        // The catch-all matters here: a scheduleAtFixedRate task that throws is never run again,
        // which would end the watchdog and the log flushing.
        try {
            if (main) updates.watchdogTick()
            EventLog.shared.flush()
            if (main) ClockGuard.record(paths)
        } catch (e: Exception) {
            Log.e("LanranexBridge", "minute tick failed", e)
        }
    }

    private fun goForeground() {
        // Notification channels exist only from Android O, so older versions build the
        // notification without one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(channelId, "Lanranex bridge", NotificationManager.IMPORTANCE_MIN)
            )
            Notification.Builder(this, channelId)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder.setContentTitle("Lanranex bridge")
            .setContentText("127.0.0.1:$port")
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setOngoing(true)
            .build()
        // From Android Q the foreground service type is passed, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(port, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(port, notification)
        }
    }

    /**
     * Fifteen minutes: a page that called any bridge path within that window counts as seen by the
     * update manager's check.
     */
    companion object {
        /** The page counts as running when it called the bridge within this many minutes. */
        const val MAIN_APP_SEEN_MIN = 15.0
    }
}
