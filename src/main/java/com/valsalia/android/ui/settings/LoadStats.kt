package com.valsalia.android.ui.settings

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.DeviceStats

/** Reads the account's traffic stats over the last 30 days. */
suspend fun CentralClient.loadStats(): DeviceStats = myStats(30)
