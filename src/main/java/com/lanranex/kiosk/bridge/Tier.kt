package com.lanranex.kiosk.bridge

/** Capability tier of the device profile. */
enum class Tier { ROOT, DEVICE_OWNER, APP }
