/*
 * Reacts to standard, direct-boot and quickboot power-on broadcasts by starting both bridge
 * services, then bringing the kiosk to the front; any other action is ignored.
 */
package com.lanranex.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Boot entry: start both bridge services and bring the kiosk to the front.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" && action != "com.htc.intent.action.QUICKBOOT_POWERON") return
        Log.i("LanranexBoot", "boot: $action")

        startBridges(context)

        KioskLauncher.bringToFront(context, "boot")
    }

    companion object {
        /** Start both variants' bridges; a failed start is only logged. */
        fun startBridges(context: Context) {
            // Each service starts inside its own try, so if one start is refused the other still
            // gets started.
            for (svcClass in listOf(BridgeService::class.java, BackupBridgeService::class.java)) {
                try {
                    val svc = Intent(context, svcClass)
                    // From API 26 a foreground-service start is used, and the service must then
                    // promote itself to the foreground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc) else context.startService(svc)
                } catch (e: Exception) {
                    Log.w("LanranexBoot", "${svcClass.simpleName} start deferred", e)
                }
            }
        }
    }
}
