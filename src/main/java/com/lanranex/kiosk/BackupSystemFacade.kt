package com.lanranex.kiosk

import android.content.Context
import android.content.Intent

class BackupSystemFacade(context: Context) : AndroidSystemFacade(context) {

    // Targeted (package-pinned) broadcasts — never leak these intents to third-party apps.
    private fun broadcast(action: String, arg: String? = null) {
        val i = Intent(action).setPackage(context.packageName)
        if (arg != null) i.putExtra("arg", arg)
        context.sendBroadcast(i)
    }

    override fun refreshKiosk(): Boolean { broadcast("com.lanranex.kiosk.REFRESH"); return true }
    override fun restartKiosk(): Boolean { broadcast("com.lanranex.kiosk.RESTART"); return true }
    override fun navigateTo(relPath: String): Boolean { broadcast("com.lanranex.kiosk.NAVIGATE", relPath); return true }
    // Text-only: key dispatch and screenshots are disabled on this facade.
    override fun sendText(text: String): Boolean { broadcast("com.lanranex.kiosk.SEND_TEXT", text); return true }
    override fun dispatchKeys(keys: String): Boolean = false
    override fun takeScreenshot(): String? = null
}
