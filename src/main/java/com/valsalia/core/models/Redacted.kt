/*
 * Masks any non-null value as a fixed placeholder, keeping null visible.
 */
package com.valsalia.core.models

fun redacted(value: Any?): String =
    if (value == null) "null" else "<redacted>"

/** [redacted] as an extension. */
@JvmName("redactedExtension")
fun Any?.redacted(): String = redacted(this)
