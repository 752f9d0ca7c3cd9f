package com.valsalia.core.models

import kotlinx.serialization.Serializable

/** The finished brief. */
@Serializable
data class AssistantBrief(
    val text: String,
    val model: String? = null,
    val network: String? = null,
    /** The exact prompt the brief was generated from, or null when none was given. */
    val prompt: String? = null
)
