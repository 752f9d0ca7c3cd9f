package com.valsalia.android.ui.dashboard

import com.valsalia.android.central.DeviceNetwork

/** Adapts [DeviceNetwork.fingerprint] of a given network to a function value. */
internal class DeviceFingerprintRef(private val network: DeviceNetwork) : () -> String {
    /**
     * Calls fingerprint() on each invoke; nothing is cached here.
     */
    override fun invoke(): String = network.fingerprint()
}
