/*
 * Holds one name lookup's outcome: answer flags, rcode, failure, address count and timings.
 */
package com.valsalia.android.tunnel

data class TunnelLookupResult(
    val answered: Boolean,
    val resolved: Boolean,
    val rcode: String,
    val failure: TunnelFailure?,
    val addressCount: Int,
    val dnsMs: Long,
    val totalMs: Long,
)
