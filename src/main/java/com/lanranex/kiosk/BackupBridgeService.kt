package com.lanranex.kiosk

import com.lanranex.kiosk.bridge.BridgeCore

/**
 * The BACKUP kiosk's bridge on port 3000, using [BackupSystemFacade].
 */
class BackupBridgeService : BridgeService() {

    override val port = 3000
    override val variant = BridgeCore.Variant.BACKUP
    override val channelId = "lanranex-backup"

    override fun buildFacade(): AndroidSystemFacade = BackupSystemFacade(this)
}
