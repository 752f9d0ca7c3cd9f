package com.valsalia.core.client

import kotlinx.serialization.Serializable

// --- Central wire shapes ---

@Serializable
internal data class RevokedResponse(val revoked: Long)
