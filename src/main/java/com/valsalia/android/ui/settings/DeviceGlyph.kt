package com.valsalia.android.ui.settings

/**
 * The mark for a device. A model name is reduced to one of a short list of
 * kinds, and a model this list does not know gets a plain fallback rather
 * than a failure.
 *
 * The kind arrives as words: "iPhone 17 Pro Max" becomes `iphone`.
 */
object DeviceGlyph {
    /**
     * Every kind [symbol] can answer.
     */
    val drawn: Set<String> = setOf(
        "iphone", "ipad", "laptopcomputer", "desktopcomputer", "appletv", "smartphone",
    )

    /**
     * The symbol naming `forModel`'s look. Pure, so the view adds only a
     * placement.
     */
    fun symbol(forModel: String, isThisPhone: Boolean = false): String {
        // The current phone's flag wins over any model name, so its model string is never matched.
        if (isThisPhone) return "smartphone"
        val name = forModel.lowercase()
        return when {
            name.startsWith("iphone") -> "iphone"
            name.startsWith("ipad") -> "ipad"
            name.startsWith("mac") -> "laptopcomputer"
            // Spaces are dropped first, so "Apple TV" and "AppleTV" both map to appletv.
            name.replace(" ", "").startsWith("appletv") -> "appletv"
            // An unknown model gets a plain desktop, never a crash.
            else -> "desktopcomputer"
        }
    }
}
