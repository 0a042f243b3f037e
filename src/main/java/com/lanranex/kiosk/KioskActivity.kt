/*
 * Shows the bundled web UI in a full-screen WebView and implements Commander, so the bridge, the
 * watchdog and the schedulers can drive the screen from any thread. onCreate installs the assets,
 * loads lanranex.html from the installed masjid root, publishes this screen on KioskBus, then
 * starts the bridges, the watchdog and the sleep scheduler. Each Commander method that touches
 * views moves the work to the UI thread with runOnUiThread. screenshot is the one method that
 * blocks its caller for the result. The WebView callbacks feed Diagnostics with the page load
 * time, renderer crashes and the last JavaScript error.
 */
package com.lanranex.kiosk

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanranex.kiosk.bridge.Diagnostics
import com.lanranex.kiosk.bridge.EventLog
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The kiosk screen: the bundled web UI (masjid/lanranex.html) in a full-screen WebView. While it lives it is the
 * [Commander] on [KioskBus] that the bridge, the watchdog and the schedulers drive.
 */
class KioskActivity : Activity(), Commander {

    private lateinit var webView: WebView
    private val paths by lazy { AssetInstaller.paths(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before loadUrl below, which reads the page from the installed masjid root.
        AssetInstaller.ensureInstalled(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // The WebView is built and attached before the activity is published on KioskBus.
        // Otherwise a Commander call could reach the lateinit webView before it is set.
        webView = buildWebView()
        setContentView(webView)
        webView.loadUrl("file://" + paths.masjidRoot.path + "/lanranex.html")
        // From here on, commands from other threads land on this instance.
        KioskBus.commander = this
        // After an APK update no boot brings the bridges back.
        BootReceiver.startBridges(this)
        KioskWatchdog.start(this)
        SleepScheduler.start(this, paths)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun buildWebView() = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = object : WebViewClient() {
            // Each finished load stamps pageLoadedAt and hands the URL to SelfTest.runIfKioskPage,
            // which gets every URL, kiosk page or not.
            override fun onPageFinished(view: WebView, url: String?) {
                Diagnostics.shared.pageLoadedAt = System.currentTimeMillis()
                SelfTest.runIfKioskPage(this@KioskActivity, url)
            }

            // Returning true tells the WebView that the app handled the lost renderer, so the app
            // itself is not taken down. recreate then builds a new WebView.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Diagnostics.shared.rendererCrashes += 1
                EventLog.shared.error("kiosk", "WebView renderer gone (crashed: ${detail.didCrash()}) — rebuilding the kiosk")
                restartKiosk()
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Only ERROR-level console messages are kept, and each one overwrites the last.
                // Returning false keeps the WebView's default console handling.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Diagnostics.shared.lastJsError = "${m.message()} (${m.sourceId()}:${m.lineNumber()})"
                }
                return false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // True only between onResume and onPause, so other components can tell whether the kiosk
        // is actually on screen.
        KioskBus.kioskForeground = true
        KioskLauncher.clearLaunchNotification(this)
    }

    override fun onPause() {
        KioskBus.kioskForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        // Clears the bus only if it still points at this instance, so a newer screen that already
        // registered is left in place.
        if (KioskBus.commander === this) KioskBus.commander = null
        webView.destroy()
        super.onDestroy()
    }

    /* ───────── Commander ───────── */

    override fun evalJs(js: String, callback: ((String?) -> Unit)?) = runOnUiThread {
        // Wraps the Kotlin callback in a ValueCallback. With no callback, null is passed and the
        // result is dropped.
        webView.evaluateJavascript(js, callback?.let { cb -> ValueCallback<String> { cb(it) } })
    }

    override fun reloadHard() = runOnUiThread {
        webView.clearCache(true)
        webView.reload()
    }

    override fun restartKiosk() = runOnUiThread { recreate() }

    override fun navigateTo(relPath: String) {
        // Paths that safeInstallPath rejects are ignored silently; the tests show
        // ../boot/lanranex.txt as one such path.
        val page = paths.safeInstallPath(relPath) ?: return
        runOnUiThread { webView.loadUrl("file://" + page.path) }
    }

    override fun dispatchKeys(keys: String): Boolean {
        // Names are split on commas and whitespace. "DPAD_DOWN, enter" gives DPAD_DOWN and enter.
        // One unknown name makes map return false from the whole method before any key is sent.
        val codes = keys.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }.map { keyCode(it) ?: return false }
        runOnUiThread {
            for (code in codes) {
                // Each key gets a down event then an up event, in the order given, all in one
                // UI-thread batch.
                webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
        }
        return true
    }

    /** KeyEvent's code for DPAD_DOWN or KEYCODE_DPAD_DOWN; null when there is no such key. */
    private fun keyCode(name: String): Int? = try {
        // "enter" becomes KEYCODE_ENTER, and "KEYCODE_ENTER" stays as it is. The int is read by
        // reflection from KeyEvent's public static field. A name with no such field throws and
        // yields null.
        val field = name.uppercase().let { if (it.startsWith("KEYCODE_")) it else "KEYCODE_$it" }
        KeyEvent::class.java.getField(field).getInt(null)
    } catch (e: Exception) {
        null
    }

    /** The screen as shown: the window with the WebView in it, drawn on the UI thread while the caller waits. */
    override fun screenshot(): Bitmap? {
        // A FutureTask lets the calling thread wait for the drawing done on the UI thread. A
        // window not yet laid out, with width or height 0, gives null.
        val draw = FutureTask<Bitmap?> {
            val screen = window.decorView
            if (screen.width <= 0 || screen.height <= 0) null
            else Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                .also { screen.draw(Canvas(it)) }
        }
        runOnUiThread(draw)
        // Waits at most 10 seconds. A busy UI thread makes get throw a TimeoutException to the
        // caller. On the UI thread itself, runOnUiThread runs the task at once, so this does not
        // deadlock.
        return draw.get(10, TimeUnit.SECONDS)
    }

    override fun setSleeping(on: Boolean) = runOnUiThread {
        window.attributes = window.attributes.apply {
            // Brightness 0 darkens the screen. BRIGHTNESS_OVERRIDE_NONE hands brightness back to
            // the system setting.
            screenBrightness = if (on) 0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        // Dropping keep-screen-on lets the system's screen timeout turn the display off while
        // sleeping.
        if (on) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The WebView is hidden during sleep and shown again on wake.
        webView.visibility = if (on) View.INVISIBLE else View.VISIBLE
    }
}
