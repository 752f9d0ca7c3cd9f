package com.valsalia.android.ui.speedtest

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.SpeedTestConfig

/** The speed-test config served by [CentralClient]. */
internal suspend fun CentralClient.servedConfig(): SpeedTestConfig = speedTestConfig()
