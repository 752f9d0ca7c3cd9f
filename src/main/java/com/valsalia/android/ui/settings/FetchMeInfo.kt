package com.valsalia.android.ui.settings

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.MeInfo

/** Reads the signed-in account's info; run through `central.call { ... }`. */
suspend fun CentralClient.fetchMeInfo(): MeInfo = meInfo()
