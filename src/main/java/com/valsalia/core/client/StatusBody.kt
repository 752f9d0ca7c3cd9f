/*
 * Serializable wire shape holding one status string.
 */
package com.valsalia.core.client

import kotlinx.serialization.Serializable

/**
 * Status has no default, so decoding fails when it is missing.
 */
@Serializable
internal data class StatusBody(val status: String)
