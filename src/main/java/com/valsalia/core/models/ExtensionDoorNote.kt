/*
 * Immutable note pairing a host, optional port and network with an ask kind, a seconds value and
 * an instant; address builds its text through the public companion helper.
 */
package com.valsalia.core.models

import java.time.Instant

public data class ExtensionDoorNote(
    val host: String,
    val port: Int?,
    val network: String,
    val ask: Ask,
    val seconds: Double,
    val at: Instant,
) {
    public enum class Ask(public val rawValue: String) {
        Provider("provider"),
        List("list"),
    }

    public val address: String get() = address(host, port)

    public companion object {
        public const val moved: String = "com.valsalia.ios.extension-door"

        // A null port gives the bare host: ("a", 80) gives "a:80", while ("a", null) gives "a".
        public fun address(host: String, port: Int?): String =
            if (port != null) "$host:$port" else host
    }
}
