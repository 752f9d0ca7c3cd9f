/*
 * Converts an owner stamp to and from its space-separated text; parse returns null unless both
 * fields are valid.
 */
package com.valsalia.android.ui.recording

/**
 * Owner stamp stored as "<markEpoch> <account>".
 */
data class RecordingOwner(val markEpoch: Double, val account: Long) {
    fun text(): String = "$markEpoch $account"

    companion object {
        fun parse(text: String): RecordingOwner? {
            // Only the ends are trimmed, so a doubled inner space creates an empty field and fails
            // the size check.
            val parts = text.trim().split(' ')
            if (parts.size != 2) return null
            val epoch = parts[0].toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
                ?: return null
            val account = parts[1].toLongOrNull() ?: return null
            return RecordingOwner(epoch, account)
        }
    }
}
