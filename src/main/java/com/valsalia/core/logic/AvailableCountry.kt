package com.valsalia.core.logic

/**
 * A country offered to the visitor: its code, display name and flag.
 */
data class AvailableCountry(
    val code: String,
    val name: String,
    val flag: String
)
