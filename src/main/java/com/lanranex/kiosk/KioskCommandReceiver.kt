package com.lanranex.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Carries out, in the main process, the kiosk commands that the backup bridge's [BackupSystemFacade] broadcasts.
 */
class KioskCommandReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val facade = AndroidSystemFacade(context)
        val arg = intent.getStringExtra("arg")
        when (intent.action) {
            "com.lanranex.kiosk.REFRESH" -> facade.refreshKiosk()
            "com.lanranex.kiosk.RESTART" -> facade.restartKiosk()
            "com.lanranex.kiosk.NAVIGATE" -> if (arg != null) facade.navigateTo(arg)
            "com.lanranex.kiosk.SEND_TEXT" -> if (arg != null) facade.sendText(arg)
        }
    }
}
