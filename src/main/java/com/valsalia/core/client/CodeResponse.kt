/*
 * Wraps a single string code so kotlinx.serialization can encode or decode it.
 */
package com.valsalia.core.client

import kotlinx.serialization.Serializable

@Serializable
data class CodeResponse(val code: String)
