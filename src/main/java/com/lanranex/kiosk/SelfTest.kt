package com.lanranex.kiosk

import android.util.Log
import com.lanranex.kiosk.bridge.Diagnostics
import com.lanranex.kiosk.bridge.EventLog
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reports what the kiosk page's WebView actually offers — the things the page's behaviour
 * depends on (quirks mode, jQuery case-insensitive selectors, localStorage, the 1920 layout
 * viewport, gestureless audio, fonts).
 *
 * The answer goes three places:
 *   - logcat (tag LanranexSelfTest)
 *   - the event log
 *   - Diagnostics.selfTest
 *
 * Runs on its own background thread.
 */
object SelfTest {

    private const val TAG = "LanranexSelfTest"

    /**
     * Only the last URL is kept, so returning to an earlier kiosk URL after a different one runs
     * the test again.
     */
    @Volatile
    private var ranForPage: String = ""

    /**
     * Runs the self-test once per kiosk page URL: an audio kick after 20 s, then the probe 4 s later.
     */
    fun runIfKioskPage(commander: Commander, pageUrl: String?, diagnostics: Diagnostics = Diagnostics.shared) {
        if (pageUrl == null) return
        // A query string or fragment after lanranex.html stops the URL from matching.
        if (!pageUrl.endsWith("lanranex.html")) return
        if (pageUrl == ranForPage) return
        // Set before the thread starts, so a repeat call with the same URL returns even while the
        // first run is still sleeping.
        ranForPage = pageUrl
        // The sleeps run off the caller's thread. An interrupt during either sleep abandons the
        // run without probing.
        Thread {
            // Wait 20 s, then try to play audio without a gesture.
            try { Thread.sleep(20_000L) } catch (e: InterruptedException) { return@Thread }
            // Its return value is ignored; the outcome is read later from window.__lanranexAudio.
            commander.evalJs(AUDIO_KICK_JS)
            // Give the play() promise a moment to settle, then run the probe.
            try { Thread.sleep(4_000L) } catch (e: InterruptedException) { return@Thread }
            // Each check in SCRIPT has its own try, so one failure leaves the other fields filled.
            // The script returns JSON.stringify output, so raw is a JSON string literal that
            // decode unwraps.
            commander.evalJs(SCRIPT) { raw -> publish(raw, diagnostics) }
        }.start()
    }

    /**
     * Probes the page's WebView and returns the result object as a JSON string. `audio` is true,
     * false, or null when the play() promise has not settled.
     */
    private const val SCRIPT = """(function(){
  var r = {};
  try { r.quirks = (document.compatMode === 'BackCompat'); } catch(e) { r.quirks = null; }
  try { r.caseInsensitiveClass = (typeof jQuery !== 'undefined') &&
          jQuery('.AdhanDuaa').length > 0; } catch(e) { r.caseInsensitiveClass = null; }
  try {
    localStorage.setItem('__lanranexProbe', '1');
    r.localStorage = (localStorage.getItem('__lanranexProbe') === '1');
    localStorage.removeItem('__lanranexProbe');
  } catch(e) { r.localStorage = false; }
  try { r.settingsPresent = !!localStorage.getItem('JARRAR'); } catch(e) { r.settingsPresent = false; }
  try { r.layoutWidth = document.documentElement.clientWidth; } catch(e) { r.layoutWidth = null; }
  try { r.devicePixelRatio = window.devicePixelRatio; } catch(e) { r.devicePixelRatio = null; }
  try { r.jquery = (typeof jQuery !== 'undefined') ? jQuery.fn.jquery : null; } catch(e) { r.jquery = null; }
  try { r.calendarRows = (typeof Jarrar !== 'undefined' && Jarrar) ? Jarrar.length : 0; } catch(e) { r.calendarRows = 0; }
  try { r.pageClock = window.currentTime || null; } catch(e) { r.pageClock = null; }
  try {
    r.fontsCairo = document.fonts ? document.fonts.check('16px Cairo') : null;
    r.fontsTajawal = document.fonts ? document.fonts.check('16px Tajawal') : null;
  } catch(e) { r.fontsCairo = null; r.fontsTajawal = null; }
  try {
    var s = window.__lanranexAudio;
    r.audio = (s === 'ok') ? true : (s === 'pending' || s === undefined) ? null : false;
    r.audioDetail = (s === undefined) ? null : String(s);
  } catch(e) { r.audio = null; r.audioDetail = 'error'; }
  return JSON.stringify(r);
})()"""

    /**
     * Plays sounds/popp.mp3 at zero volume with no user gesture; the outcome lands in
     * `window.__lanranexAudio` for SCRIPT to read.
     */
    private const val AUDIO_KICK_JS = """(function(){
  try {
    window.__lanranexAudio = 'pending';
    var a = new Audio('sounds/popp.mp3');
    a.volume = 0;
    var p = a.play();
    if (p && p.then) {
      p.then(function(){ window.__lanranexAudio = 'ok'; try { a.pause(); } catch(e){} })
       .catch(function(err){ window.__lanranexAudio = 'blocked:' + (err && err.name || '?'); });
    } else {
      window.__lanranexAudio = 'ok';   // pre-promise WebView: no rejection path
    }
  } catch(e) { window.__lanranexAudio = 'error:' + e; }
  return '1';
})()"""

    private fun publish(raw: String?, diagnostics: Diagnostics) {
        val r = decode(raw)
        if (r == null) {
            EventLog.shared.warn("selftest", "no answer from the page")
            return
        }
        // Stored before the level check, so Diagnostics holds every decoded result, pass or fail.
        diagnostics.selfTest = r
        val summary = summarise(r)
        Log.i(TAG, summary)
        // Missing quirks mode or localStorage is logged as an error.
        if (r.optBoolean("quirks", true) && r.optBoolean("localStorage", true)) {
            EventLog.shared.info("selftest", summary)
        } else {
            EventLog.shared.error("selftest", summary)
        }
    }

    /** Unwrap the JSON-string-encoded result to a JSONObject, or null if there is none. */
    fun decode(raw: String?): JSONObject? {
        // Empty input and the literal null both mean the page returned nothing.
        if (raw.isNullOrEmpty() || raw == "null") return null
        return try {
            // Normally a string holding object text, such as "{\"quirks\":true}", which is parsed
            // a second time. A bare object is accepted as is; any other value or a parse error
            // gives null.
            when (val parsed = JSONTokener(raw).nextValue()) {
                is String -> JSONObject(parsed)
                is JSONObject -> parsed
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * One readable line for logcat / the event log: PASS with the passed checks, or FAIL with
     * the failed checks followed by the passed ones.
     */
    fun summarise(r: JSONObject): String {
        val fails = ArrayList<String>()
        val passes = ArrayList<String>()
        fun check(key: String, good: String) {
            // Only real booleans count. Null results, such as audio still pending, appear in
            // neither list.
            when (r.opt(key)) {
                true -> passes.add(good)
                false -> fails.add(good)   // anything else: not reported
            }
        }
        check("quirks", "quirks-mode")
        check("caseInsensitiveClass", "case-insensitive-classes")
        check("localStorage", "localStorage")
        check("audio", "gestureless-audio")
        check("fontsCairo", "font-Cairo")
        (r.opt("layoutWidth") as? Number)?.let {
            // For example, 1920 passes as viewport-1920, while 1280 fails as viewport-1280.
            if (it.toInt() >= 1900) passes.add("viewport-1920") else fails.add("viewport-${it.toInt()}")
        }
        (r.opt("calendarRows") as? Number)?.let { if (it.toInt() > 0) passes.add("calendar-${it.toInt()}rows") }
        // For example: "FAIL: localStorage | ok: quirks-mode, viewport-1920".
        return if (fails.isEmpty()) "PASS: ${passes.joinToString(", ")}"
               else "FAIL: ${fails.joinToString(", ")} | ok: ${passes.joinToString(", ")}"
    }
}
