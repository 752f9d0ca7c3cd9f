package com.valsalia.android.ui

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.LoginResponse

/**
 * Logs in for an account sign-in. The password comes from [AppViewModel.password], and the device
 * name, model and handset key are sent with it.
 */
internal suspend fun CentralClient.signInLogin(
    model: AppViewModel,
    email: String,
    pub: String,
    handset: String,
): LoginResponse = login(
    email = email,
    password = model.password,
    pubkey = pub,
    deviceName = model.deviceName(),
    deviceModel = model.deviceModel,
    deviceUID = handset,
)
