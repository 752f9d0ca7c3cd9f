package com.valsalia.android.ui.settings

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.MeInfo

/** Reads the account info shown in the profile section. */
suspend fun CentralClient.loadProfileInfo(): MeInfo = meInfo()
