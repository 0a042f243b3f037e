package com.lanranex.kiosk

import android.graphics.Bitmap

/** The KioskCommander: what the bridge, the watchdog and the schedulers may ask of the kiosk screen. */
interface Commander {
    /** Evaluate [js] in the page on the UI thread; [callback] gets the JSON-encoded result. */
    fun evalJs(js: String, callback: ((String?) -> Unit)? = null)

    /** Clear the cache and reload the page. */
    fun reloadHard()

    /** Rebuild the kiosk screen and its WebView. */
    fun restartKiosk()

    /** Show the page at [relPath] under masjid/. */
    fun navigateTo(relPath: String)

    /** Send each named key (e.g. DPAD_DOWN, KEYCODE_ENTER) down and up; false when a name is unknown. */
    fun dispatchKeys(keys: String): Boolean

    /** The page as drawn now, or null when it can't be drawn. */
    fun screenshot(): Bitmap?

    /** Darken the screen and let it turn off (true), or wake it (false). */
    fun setSleeping(on: Boolean)
}
