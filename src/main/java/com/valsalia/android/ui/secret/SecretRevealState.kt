package com.valsalia.android.ui.secret

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds whether a secret is currently revealed. Pure state -- toggling it doesn't by itself change
 * the FLAG_SECURE posture.
 */
class SecretRevealState {
    /**
     * Starts hidden. Compose state lets readers recompose on change, and only show() and hide()
     * can write it.
     */
    var revealed: Boolean by mutableStateOf(false)
        private set

    fun show() { revealed = true }
    fun hide() { revealed = false }
}
