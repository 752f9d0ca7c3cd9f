package com.valsalia.android.store

/**
 * What moved the hold, and the generation it carries.
 */
data class HoldStamp(val kind: Kind, val generation: Long) {
    /**
     * Entry names are written by encode and matched by decode, so renaming one breaks stored
     * records.
     */
    enum class Kind {
        /** A command (also what an un-stamped record reads as). */
        Command,
        /** A sign-out. */
        SignOut,
        /** The access was closed. */
        AccessClosed,
    }

    companion object {
        /** What an un-stamped record reads as: a command at generation 0. */
        val NONE = HoldStamp(Kind.Command, 0)

        /**
         * Builds a command stamp at the given generation, with no range check.
         */
        fun command(generation: Long) = HoldStamp(Kind.Command, generation)

        /** A sign-out at generation 0. */
        val SIGN_OUT = HoldStamp(Kind.SignOut, 0)

        /** A closed access at generation 0. */
        val ACCESS_CLOSED = HoldStamp(Kind.AccessClosed, 0)
    }
}
