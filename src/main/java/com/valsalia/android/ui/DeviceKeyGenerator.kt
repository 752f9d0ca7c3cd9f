package com.valsalia.android.ui

import com.valsalia.core.logic.LoginFlow

/** Generates a device key for enrollment. */
internal object DeviceKeyGenerator : () -> LoginFlow.GeneratedKey {
    /**
     * Lets the login flow take key generation as a plain function value.
     */
    override fun invoke() = generateDeviceKey()
}
