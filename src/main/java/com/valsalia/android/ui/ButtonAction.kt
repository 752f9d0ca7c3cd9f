package com.valsalia.android.ui

/**
 * What the button does next.
 */
enum class ButtonAction { Connect, Disconnect, Cancel }
