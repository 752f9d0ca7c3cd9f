/*
 * Models one serializable assistant event; every field defaults to null, so payloads carrying any
 * subset of keys decode.
 */
package com.valsalia.core.models

import kotlinx.serialization.Serializable

@Serializable
class AssistantEvent(
    val prompt: String? = null,
    val delta: String? = null,
    val done: Boolean? = null,
    val model: String? = null,
    val network: String? = null,
    val error: String? = null
)
