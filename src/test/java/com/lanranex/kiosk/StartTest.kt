/*
 * Checks the boot path. A boot-completed broadcast must start both bridge services and the kiosk
 * activity. The bridges, once built from the recorded intents, must then answer health checks on
 * ports 5000 and 3000.
 */
package com.lanranex.kiosk

import android.content.Intent
import com.lanranex.kiosk.Host.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: boot. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After fun stop() = Host.stopAll()

    @Test
    fun bootStartsBothBridgesAndBringsTheKioskToTheFront() {
        // The package is set so the broadcast reaches this app's receiver.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        Host.idle()
        val services = List(2) { shadowOf(app).nextStartedService }
        assertEquals(
            listOf(BridgeService::class.java.name, BackupBridgeService::class.java.name),
            services.map { it.component!!.className },
        )
        assertEquals(KioskActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Started as Android starts them, both bridges answer.
        services.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<BridgeService>
            // Host.started registers each controller so that stop() frees its port after the test.
            Host.started(Robolectric.buildService(cls, intent).create().startCommand(0, 1))
        }
        assertTrue(Host.ok("/health").contains("\"service\":\"lanranex-bridge\""))
        assertTrue(Host.ok("/health", 3000).contains("\"status\":\"ok\""))
    }
}
