package com.lanranex.kiosk

import android.app.Service
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/** What the tests need of the host: the app's parts built as Android builds them, and the bridge over HTTP. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    private val pool = Executors.newCachedThreadPool()
    private val running = mutableListOf<ServiceController<out Service>>()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Service> service(cls: Class<T>): ServiceController<T> =
        started(Robolectric.buildService(cls).create().startCommand(0, 1))

    fun <T : Service> started(controller: ServiceController<T>) = controller.also { running.add(it) }

    fun kiosk(): ActivityController<KioskActivity> = Robolectric.buildActivity(KioskActivity::class.java).setup()

    fun webView(kiosk: ActivityController<KioskActivity>) =
        kiosk.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun page(kiosk: ActivityController<KioskActivity>): ShadowWebView = shadowOf(webView(kiosk))

    /** Stop the services a test started, so their ports are free for the next. */
    fun stopAll() {
        running.forEach { it.destroy() }
        running.clear()
    }

    /** GET a bridge path; the main looper runs meanwhile, as on the device. Status and body. */
    fun get(path: String, port: Int = 5000): Pair<Int, String> = until(call {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.readTimeout = 60_000
        c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    })

    fun ok(path: String, port: Int = 5000): String = get(path, port).let { (status, body) ->
        check(status == 200) { "$path answered $status: $body" }
        body
    }

    fun <T> call(block: () -> T) = pool.submit(Callable { block() })

    /** Run the main looper until [task] is done. */
    fun <T> until(task: java.util.concurrent.Future<T>): T {
        while (!task.isDone) {
            idle()
            Thread.sleep(5)
        }
        idle()
        return task.get()
    }

    /** Run the main looper until [done], for at most [seconds]. */
    fun await(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** What the device's stand-in commands were asked to do. */
    fun deviceLog(): String = File(System.getenv("DEVICE_LOG")).let { if (it.exists()) it.readText() else "" }
}
