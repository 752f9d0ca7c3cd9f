package com.valsalia.android.ui

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.LoginResponse

/** Redeems a code with central, registering this handset under its own
 *  device name and model. */
internal class RedeemWithCodeCall(private val normalized: String, private val email: String, private val password: String, private val pub: String, private val owner: AppViewModel, private val handset: String) {
    /**
     * deviceName() is called when redeem runs, not when this object is built, so it gives the name
     * at that moment.
     */
    suspend fun redeem(client: CentralClient): LoginResponse =
        client.redeem(
            code = normalized,
            email = email,
            password = password,
            pubkey = pub,
            deviceName = owner.deviceName(),
            deviceModel = owner.deviceModel,
            deviceUID = handset,
        )
}
