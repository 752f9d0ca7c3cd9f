package com.valsalia.android.ui.components

/** The status words shown on a node's card; the connected one carries the tunnel latency when known. */
object NodeCardMarks {
    const val CONNECTED = "Connected"

    const val SELECTED = "Selected"

    /**
     * Active wins over selected, so a card that is both shows the connected wording.
     */
    fun of(isActive: Boolean, isSelected: Boolean, tunnelMs: Int? = null): String? = when {
        // Only a positive latency is shown.
        isActive -> when {
            // For example, 42 gives "Connected · 42 ms".
            tunnelMs != null && tunnelMs > 0 -> "$CONNECTED · $tunnelMs ms"
            else -> CONNECTED
        }

        isSelected -> SELECTED

        else -> null
    }
}
