package com.lanranex.kiosk

import android.app.admin.DeviceAdminReceiver

/** Device admin receiver. */
class AdminReceiver : DeviceAdminReceiver()
