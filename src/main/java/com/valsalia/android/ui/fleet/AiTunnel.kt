/*
 * Starts an AI connection for a country and ASN, and reads session notes; the press overload drops
 * press by default.
 */
package com.valsalia.android.ui.fleet

import com.valsalia.android.tunnel.FleetAiSessionNotes

interface AiTunnel {
    fun connectAI(country: String?, asn: Long?)
    fun notes(): FleetAiSessionNotes?
    fun connectAI(country: String?, asn: Long?, press: Long) { connectAI(country, asn) }
}
