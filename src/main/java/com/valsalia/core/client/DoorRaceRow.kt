package com.valsalia.core.client

/**
 * One road's part in the last race: what it was asked, and what — if
 * anything — came back.
 */
data class DoorRaceRow(
    /** The central's host name. */
    val host: String,

    /** Host and port, so that two doors on one host can still be told apart. */
    val address: String,

    /** Where the candidate came from. */
    val source: CandidateSource,

    /** How this attempt ended, if it was attempted at all. */
    val outcome: Outcome,

    /**
     * What was asked for, and what returned before the race ended. `null` when
     * no download was attempted.
     */
    val pull: Pull?,

    /** Set only when the candidate is relayed through a node. */
    val viaNodeID: Long? = null,
) {
    /** The address, with the relay node appended when there is one. */
    val id: String get() = viaNodeID?.let { "$address#node$it" } ?: address

    /** The download in words, with grouped byte counts. */
    val pullText: String get() {
        val pull = pull ?: return "no download was attempted"
        // A null received is kept apart from zero: 0 still reads "downloaded 0 of …".
        val received = pull.received ?: return "asked for ${grouped(pull.wanted)} B, nothing recorded"
        return "downloaded ${grouped(received)} of ${grouped(pull.wanted)} B"
    }

    /**
     * The download, if there was one. [received] is `null` when nothing was
     * recorded.
     */
    data class Pull(public val wanted: Int, public val received: Int?)

    /**
     * How one door's attempt ended. "Cancelled" and "not started" are not the
     * same reading, so they are not flattened into one.
     */
    sealed interface Outcome {
        /** Answered with the download, and was the winner. */
        data class Won(public val seconds: Double) : Outcome

        /** Answered with the download, but after the winner. */
        data class Answered(public val seconds: Double) : Outcome

        /** Failed, with the reason why. */
        data class Refused(public val seconds: Double, public val why: String) : Outcome

        /** Its download was cut off by the finish. */
        data class Cancelled(public val seconds: Double) : Outcome

        /** Never started before the race ended. */
        data object NotStarted : Outcome

        /** The outcome as a single word, so that it can stand in a line someone reads. */
        val word: String get() = when (this) {
            is Won -> "won"
            is Answered -> "answered"
            is Refused -> "refused"
            is Cancelled -> "cancelled"
            // The when has no else, so a new Outcome type will not compile until both word and
            // detail handle it.
            NotStarted -> "not started"
        }

        /** The outcome with what led to it, so that the word can stand on its own. */
        val detail: String get() = when (this) {
            is Won -> "answered in ${time(seconds)}"
            is Answered -> "answered in ${time(seconds)}, after the winner"
            is Refused -> "$why · ${time(seconds)}"
            is Cancelled -> "still on the wire when the winner came in · ${time(seconds)}"
            NotStarted -> "the race ended before its turn"
        }
    }

    companion object {
        /** `16 384`: digits grouped in threes with a narrow no-break space. */
        internal fun grouped(n: Int): String {
            val digits = n.toString()
            return buildString {
                // The space goes before any digit that has a multiple of three digits left from it
                // onward, counting from the right: 16384 has five digits, so it splits before
                // index 2, giving "16 384".
                digits.forEachIndexed { i, c ->
                    if (i > 0 && (digits.length - i) % 3 == 0) append('\u202F')
                    append(c)
                }
            }
        }
    }
}
