/*
 * Maps assistant styles to stored raw values and display titles; lookup returns null for null or
 * unmatched input.
 */
package com.valsalia.core.models

enum class AssistantStyle(val rawValue: String, val title: String) {
    Plain("plain", "Simple"),
    Geek("geek", "For geeks");

    companion object {
        fun fromRawValue(raw: String?): AssistantStyle? = entries.find { it.rawValue == raw }
    }
}
