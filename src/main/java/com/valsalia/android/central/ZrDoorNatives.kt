/*
 * Adapts VLESSDoorBridge.Natives to the ZrDoor JNI bridge, passing start and stop through
 * unchanged.
 */
package com.valsalia.android.central

import com.valsalia.core.client.VLESSDoorBridge

/**
 * [VLESSDoorBridge.Natives] поверх JNI-моста [ZrDoor].
 */
object ZrDoorNatives : VLESSDoorBridge.Natives {
    /**
     * The first call here triggers ZrDoor's init, which loads the native library.
     */
    override fun start(params: String): String? = ZrDoor.start(params)
    override fun stop(handle: Long) = ZrDoor.stop(handle)
}
