package com.lanranex.kiosk.bridge

/** Pre-install APK validation. Pure (all inputs are parameters) so the decision predicate is unit-testable. Returns
 *  null when the APK is acceptable, else a human reason (never throws): an unreadable package, wrong package, or a
 *  downgrade/equal versionCode are all rejected. */
object ApkGuard {
    /** @param apkPackage package read from the APK, null when it couldn't be read (corrupt/unreadable APK). */
    fun rejectionReason(apkPackage: String?, ourPackage: String, apkVersionCode: Long, installedVersionCode: Long): String? =
        when {
            apkPackage.isNullOrBlank() -> "not a readable APK"
            apkPackage != ourPackage -> "APK is '$apkPackage', not $ourPackage"
            apkVersionCode <= installedVersionCode -> "APK versionCode $apkVersionCode is not newer than installed $installedVersionCode"
            else -> null
        }
}
