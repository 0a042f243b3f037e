package com.lanranex.kiosk

/** Process-wide link between the kiosk screen and the parts that drive it. */
object KioskBus {
    /** The live kiosk screen (KioskActivity), or null while there is none. */
    @Volatile var commander: Commander? = null

    /** True while the kiosk screen is resumed. */
    @Volatile var kioskForeground = false
}
