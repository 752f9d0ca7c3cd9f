package com.valsalia.android.ui.speedtest

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.PublicPlace

/** The current public place reported by [CentralClient]. */
internal suspend fun CentralClient.operatorNowPlace(): PublicPlace = whoamiPlace()
