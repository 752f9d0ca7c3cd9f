package com.valsalia.core.logic

/**
 * Text helpers for the road check.
 */
object RoadCheck {
    /**
     * Bytes as the notes write them: below 1024 as `N B`, otherwise as
     * `N KB` in whole KB.
     */
    fun size(bytes: Int): String =
        if (bytes >= 1_024) "${NumberText.grouped(bytes / 1_024)} KB"
        else "${NumberText.grouped(bytes)} B"

    /**
     * A reading whose size is missing still renders, as `?`, so the hole
     * stays visible.
     */
    fun sizeOrUnknown(bytes: Int?): String = bytes?.let(::size) ?: "?"
}
