/*
 * Holds a proxy UUID, a tunnel IP and a base64 private key. toString hides all three, so printing
 * the object shows none of them.
 */
package com.valsalia.core.engines

class ProbeCredential(
    val proxyUUID: String,
    val tunnelIP: String,
    val privateKeyBase64: String,
) {
    override fun toString(): String =
        "ProbeCredential(proxyUUID=<redacted>, tunnelIP=<redacted>, privateKeyBase64=<redacted>)"
}
