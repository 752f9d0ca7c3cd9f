package com.valsalia.android.ui.settings

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Reads the server's ISO-8601 date-time with offset.
 */
object ServerDate {
    /** Returns null instead of throwing when [raw] does not parse. */
    fun parse(raw: String): Instant? =
        try { OffsetDateTime.parse(raw).toInstant() }
        catch (_: DateTimeParseException) { null }
}
