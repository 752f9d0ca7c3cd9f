/*
 * Carries the single ip string of a kotlinx-serializable whoami response.
 */
package com.valsalia.core.client

import kotlinx.serialization.Serializable

@Serializable
internal data class WhoamiResponse(val ip: String)
