package com.lanranex.kiosk.host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.lanranex.kiosk.stubs.OutsideServers
import java.net.Socket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The start command's host driver (`mvn -B -Pstart test`). Robolectric is the Android host; this does Android's
 * part and no more: it delivers BOOT_COMPLETED, creates and starts the services and the activity whose intents the
 * app sends, lets the WebView report its page loads, keeps the main looper running, and keeps the bridges serving
 * until it is stopped. The outside servers' stand-in (stubs/servers) runs beside it.
 */
@RunWith(RobolectricTestRunner::class)
class KioskHost {

    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var kiosk: ActivityController<out Activity>? = null
    private var shown: Activity? = null
    private var startId = 0

    @Test
    fun run() {
        OutsideServers.start()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        var announced = false
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { startService(it) }
            shadowOf(app).nextStartedActivity?.let { startActivity(it) }
            kiosk?.get()?.takeIf { it !== shown }?.let { pageLoads(it) }
            if (!announced && listening(5000) && listening(3000)) {
                announced = true
                println("Lanranex kiosk running: bridges listening on http://127.0.0.1:5000 and http://127.0.0.1:3000")
            }
            Thread.sleep(20)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** The kiosk is singleTask: a running one comes to the front, unless the task is cleared. */
    @Suppress("UNCHECKED_CAST")
    private fun startActivity(intent: Intent) {
        val current = kiosk
        if (current != null && !current.get().isDestroyed) {
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == 0) {
                current.newIntent(intent)
                return
            }
            current.pause().stop().destroy()
        }
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        kiosk = Robolectric.buildActivity(cls, intent).setup()
    }

    /** From now on the WebView reports each page it loads, starting with the one it is showing. */
    private fun pageLoads(activity: Activity) {
        shown = activity
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? WebView ?: return
        val shadow = shadowOf(webView)
        shadow.performSuccessfulPageLoadClientCallbacks()
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
    }

    private fun listening(port: Int) = try {
        Socket("127.0.0.1", port).close()
        true
    } catch (e: Exception) {
        false
    }
}
