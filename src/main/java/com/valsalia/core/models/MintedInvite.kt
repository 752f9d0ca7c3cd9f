package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A minted invite: its `code`, the `url` carrying it and an optional expiry.
 *
 * `code` and `url` are redacted in `toString`.
 */
@Serializable
data class MintedInvite(
    val code: String,
    val url: String,
    @SerialName("expires_at") val expiresAt: String? = null,
) {
    /**
     * Overrides the generated data-class string so code and url go through redacted; expiresAt
     * prints unchanged.
     */
    override fun toString(): String =
        "MintedInvite(code=" + redacted(code) + ", url=" + redacted(url) + ", expiresAt=" + expiresAt + ")"
}
