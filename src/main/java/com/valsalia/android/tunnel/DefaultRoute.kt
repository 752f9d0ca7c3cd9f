package com.valsalia.android.tunnel

import com.valsalia.core.logic.InterfaceTable

/** The default network's route: whether it is a VPN ([isVpn]) and its [InterfaceTable]. */
data class DefaultRoute(val isVpn: Boolean, val table: InterfaceTable)
