package com.lanranex.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Brings the kiosk to the front: a direct start, backed by a full-screen-intent notification.
 * Used by KioskWatchdog when the kiosk activity is gone.
 */
object KioskLauncher {

    private const val CHANNEL = "lanranex-launch"
    private const val NOTIFICATION_ID = 42

    /**
     * Start KioskActivity and, as a backstop, post a full-screen intent for the case where
     * Android blocks the direct call from a background context.
     *
     * @param recreate  false = reorder the existing activity to the front;
     *                  true = clear the task so a fresh activity is built.
     */
    fun bringToFront(context: Context, reason: String, recreate: Boolean = false) {
        // NEW_TASK is required because the caller may pass a non-Activity context, such as the
        // application context the watchdog holds.
        val intent = Intent(context, KioskActivity::class.java)
            .addFlags(
                (if (recreate)
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                else
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) or
                Intent.FLAG_ACTIVITY_NEW_TASK
            )

        try {
            // A failure here is only logged. The notification below is posted either way, so a
            // start that is blocked without throwing is still covered.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w("LanranexLaunch", "direct start blocked ($reason), using full-screen intent", e)
        }

        // The full-screen intent is fired whether or not the direct start above succeeded.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // FLAG_IMMUTABLE is mandatory when targeting Android 12 and later. FLAG_UPDATE_CURRENT
            // makes a reused PendingIntent carry this intent's contents.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // Intent flags are ignored when PendingIntents are matched, so the recreate and
            // reorder intents would collide. A separate request code keeps them apart.
            val pending = PendingIntent.getActivity(
                context, if (recreate) 43 else NOTIFICATION_ID, intent, flags
            )

            val notification: Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists has no effect, so this can run on every
                // call.
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Lanranex launch", NotificationManager.IMPORTANCE_HIGH)
                )
                notification = Notification.Builder(context, CHANNEL)
                    .setContentTitle("Lanranex")
                    .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(pending, true)
                    .setAutoCancel(true)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                notification = Notification.Builder(context)
                    .setContentTitle("Lanranex")
                    .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setFullScreenIntent(pending, true)
                    .setAutoCancel(true)
                    .build()
            }
            // The fixed id means repeated launches replace one notification, which
            // clearLaunchNotification then removes.
            nm.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e("LanranexLaunch", "full-screen intent failed ($reason)", e)
        }
    }

    /** Clear the launch notification once the kiosk is on screen. */
    fun clearLaunchNotification(context: Context) {
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(NOTIFICATION_ID)
        } catch (e: Exception) { /* best-effort */ }
    }
}
