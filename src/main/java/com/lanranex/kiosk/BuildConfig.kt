package com.lanranex.kiosk

/** Build flags of this release build (what Android's build would generate). */
object BuildConfig {
    const val DEBUG = false
}
