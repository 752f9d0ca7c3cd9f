/*
 * Models each kind of measurement question as its own subtype, all of them carrying a session
 * value. The subtypes that hold a name or URL override toString to print only the other fields, so
 * they can be logged.
 */
package com.valsalia.android.tunnel

sealed class MeasureQuestion {
    abstract val session: Long

    /**
     * Session reports session 0 instead of holding one.
     */
    data object Session : MeasureQuestion() {
        override val session: Long
            get() = 0L
    }

    class Fetch(val target: MeasureTarget, override val session: Long) : MeasureQuestion() {
        override fun toString() = "Fetch(target=$target, session=$session)"
    }

    // Names and URLs stay out of toString so they never reach the log.
    class Lookup(val name: String, override val session: Long) : MeasureQuestion() {
        override fun toString() = "Lookup(name=<redacted>, session=$session)"
    }

    class Ping(val url: String, val count: Int, val spacingMs: Long, override val session: Long) : MeasureQuestion() {
        override fun toString() = "Ping(url=<redacted>, count=$count, spacingMs=$spacingMs, session=$session)"
    }

    /**
     * Being a data class, Progress gets a generated toString with both fields. Neither of them is
     * a name or URL.
     */
    data class Progress(val transferId: Int, override val session: Long) : MeasureQuestion()

    /**
     * Only the URL is redacted here. The direction prints as its word, and the stream, budget and
     * timeout numbers print as given.
     */
    class Transfer(val direction: TransferDirection, val url: String, val streams: Int, val budgetBytes: Long, val timeoutMs: Long, override val session: Long) : MeasureQuestion() {
        override fun toString() = "Transfer(direction=${direction.word}, url=<redacted>, streams=$streams, budgetBytes=$budgetBytes, timeoutMs=$timeoutMs, session=$session)"
    }
}
