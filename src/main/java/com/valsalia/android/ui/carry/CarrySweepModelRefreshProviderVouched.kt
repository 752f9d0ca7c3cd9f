package com.valsalia.android.ui.carry

import com.valsalia.core.logic.ProvenServers
import com.valsalia.core.logic.TransportChoice

/**
 * Counts the saved servers that have at least one vouched protocol for the
 * current transport choice on the given ASN.
 */
internal suspend fun CarrySweepModel.countVouchedServers(
    namespaceAsn: Long?,
): Int {
    // Read once before counting, so every server is judged against one transport choice.
    val transportChoice: TransportChoice = choice()
    val fleet = servers()
    // An empty fleet yields zero.
    return fleet.count { server ->
        ProvenServers.vouchedProtocols(server, null, transportChoice, namespaceAsn).isNotEmpty()
    }
}
