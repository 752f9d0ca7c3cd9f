package com.valsalia.android.ui.speedtest

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.PublicPlace

/** The public place reported by [CentralClient] on open. */
internal suspend inline fun CentralClient.openedPlace(): PublicPlace = whoamiPlace()
