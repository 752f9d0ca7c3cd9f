package com.valsalia.android.store

/**
 * One line of hold state, kept as plaintext in the shape
 * `held kind generation`.
 */
data class HoldRecord(val held: Boolean, val stamp: HoldStamp) {

    /**
     * For example, held with a command at generation 2 encodes as "1 Command 2".
     */
    fun encode(): String = "${if (held) "1" else "0"} ${stamp.kind.name} ${stamp.generation}"

    companion object {
        /** Released, with an un-stamped command. */
        val NONE = HoldRecord(held = false, stamp = HoldStamp.NONE)

        /**
         * Parses the current shape (e.g. `1 Command 2`) or a bare `1`,
         * which reads as held with [HoldStamp.NONE]. null on anything else,
         * including a negative generation.
         */
        fun decode(plain: String): HoldRecord? {
            // Only a bare "1" is accepted; a bare "0" has one field and returns null.
            if (plain == "1") return HoldRecord(true, HoldStamp.NONE)
            val fields = plain.split(' ')
            // A doubled or trailing space adds an empty field, so the record is rejected.
            if (fields.size != 3) return null
            val held = when (fields[0]) {
                "1" -> true
                "0" -> false
                else -> return null
            }
            // Kind names must match exactly, case included, so renaming an entry makes stored
            // records unreadable.
            val kind = HoldStamp.Kind.entries.firstOrNull { it.name == fields[1] } ?: return null
            val generation = fields[2].toLongOrNull()?.takeIf { it >= 0 } ?: return null
            return HoldRecord(held, HoldStamp(kind, generation))
        }
    }
}
