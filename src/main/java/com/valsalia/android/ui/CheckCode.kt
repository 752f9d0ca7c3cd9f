package com.valsalia.android.ui

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.InviteInfo

/** Asks central about a normalized invite code. */
internal suspend fun CentralClient.checkCode(normalized: String): InviteInfo =
    checkInviteCode(normalized)
