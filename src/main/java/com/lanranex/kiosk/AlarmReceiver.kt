/*
 * Keeps a daily kiosk restart going with a one-shot alarm. Each delivery re-arms the next 03:00
 * first, then asks the KioskBus commander to restart a foreground kiosk, or else relaunches it
 * through KioskLauncher.
 */
package com.lanranex.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Calendar

/**
 * Daily kiosk restart at 03:00 device-local time. The alarm is allowed to fire while
 * Doze-idle.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DAILY_RESTART) return
        Log.i("LanranexAlarm", "03:00 daily restart")
        schedule(context)  // re-arm for the next day before relaunching
        val commander = KioskBus.commander
        // An in-place restart needs both a registered commander and a foreground kiosk; if either
        // is missing, the launcher path brings the kiosk back up instead.
        if (commander != null && KioskBus.kioskForeground) {
            commander.restartKiosk()
        } else {
            KioskLauncher.bringToFront(context, "daily-restart", true)
        }
    }

    companion object {
        const val ACTION_DAILY_RESTART = "com.lanranex.kiosk.DAILY_RESTART"

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The fixed request code 100 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
            // every call, so rescheduling replaces the pending alarm rather than adding a second
            // one.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
            // setClass makes the intent explicit to this receiver.
            val pi = PendingIntent.getBroadcast(
                context, 100,
                Intent(ACTION_DAILY_RESTART).setPackage(context.packageName)
                    .setClass(context, AlarmReceiver::class.java),
                flags,
            )
            val next3am = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 3)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                // At 02:30, today's 03:00 is kept. When the alarm fires at 03:00:05, that time has
                // passed, so the target rolls to tomorrow.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            // setAndAllowWhileIdle is inexact, so delivery may come somewhat after 03:00.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next3am.timeInMillis, pi)
        }
    }
}
