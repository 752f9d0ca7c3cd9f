package com.valsalia.core.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for a family invite. `name` and `passwordless` have no defaults, so
 *  both are always encoded; the optional fields are left out while null unless the
 *  format encodes defaults. */
@Serializable
internal data class FamilyInviteBody(
    val name: String?,
    val email: String? = null,
    @SerialName("expires_in") val expiresIn: String? = null,
    @SerialName("max_uses") val maxUses: Long? = null,
    val passwordless: Boolean,
)
