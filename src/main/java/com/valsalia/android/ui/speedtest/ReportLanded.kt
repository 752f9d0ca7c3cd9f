package com.valsalia.android.ui.speedtest

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.SpeedTestRun

/** Reports [run] through [CentralClient.reportSpeedTest]; true when the report landed. */
internal suspend fun CentralClient.reportLanded(run: SpeedTestRun): Boolean = reportSpeedTest(run)
