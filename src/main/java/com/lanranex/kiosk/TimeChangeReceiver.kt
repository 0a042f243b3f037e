package com.lanranex.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lanranex.kiosk.bridge.EventLog

/**
 * Re-arms the daily restart whenever the device clock or timezone changes,
 * since [AlarmReceiver.schedule] sets the next restart as an absolute time.
 */
class TimeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_TIME_CHANGED && action != Intent.ACTION_TIMEZONE_CHANGED) return
        Log.i("LanranexAlarm", "clock changed ($action) — re-arming the daily restart")
        EventLog.shared.info("clock", "system time changed ($action), alarm re-armed")
        // A failed re-arm is logged rather than taking the receiver down.
        try {
            AlarmReceiver.schedule(context)
        } catch (e: Exception) {
            Log.w("LanranexAlarm", "", e)
        }
    }
}
