package com.valsalia.core.client

/**
 * A road identified by its [door] and [pool], carried on the wire as a tag.
 */
data class CentralRoad(
    val door: String,
    val pool: Int,
) {
    /** The wire tag: `zr-road <pool> <door>`. */
    val tag: String get() = "zr-road $pool $door"

    companion object {
        // Restricts the pool to ASCII digits, which toIntOrNull alone does not.
        private val asciiInteger = Regex("[+-]?[0-9]+")

        /**
         * Parse a wire tag. Returns null on a null tag AND on ANY malformed / foreign
         * tag: a `zr-road` tag must split into exactly three space-separated parts
         * (the door takes the rest) with a non-empty door and a numeric pool. Never
         * throws.
         */
        operator fun invoke(tag: String?): CentralRoad? {
            // The limit keeps spaces inside the door: `zr-road 7 north gate` gives door `north
            // gate`, pool 7.
            val parts = tag?.split(' ', limit = 3) ?: return null
            if (parts.size != 3 || parts[0] != "zr-road" || parts[2].isEmpty()) return null
            if (!asciiInteger.matches(parts[1])) return null
            // Still needed: `99999999999` passes the regex but overflows Int, so it yields null.
            val pool = parts[1].toIntOrNull() ?: return null
            return CentralRoad(parts[2], pool)
        }
    }
}
