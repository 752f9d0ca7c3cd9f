package com.valsalia.android.crash

/** Replacement markers an event's text leaves behind, so a reader can see where the stripping landed. */
object CrashScrub {

    /**
     * Null stays null; any other text, even empty, becomes this marker.
     */
    const val TEXT_REMOVED = "<text removed>"
    const val MASKED = "<masked>"

    /** A word, and the characters that make one read as something structural: a path, a host, a handle. */
    private val word = Regex("""\S+""")
    private val telling = Regex("""[.:/@]""")

    /** A long run of name characters, the shape a UUID or a base64 id takes. */
    private val longRun = Regex("""[A-Za-z0-9_-]{24,}""")

    /**
     * Masks a thread name: words that read as something structural go whole, and in the
     * other words each long run of name characters is masked.
     */
    fun threadName(name: String?): String? = name?.replace(word) {
        // A word with any of . : / @ goes whole, so "db.host:5432" becomes <masked>; elsewhere
        // only runs of 24 or more name characters go, so "worker-3" stays.
        if (it.value.contains(telling)) MASKED else it.value.replace(longRun, MASKED)
    }

    /**
     * An exception message or a log message, reduced to the fact that something was.
     * Exception text comes from the app's own classes, so it may carry whatever the
     * author put there.
     */
    fun text(text: String?): String? = text?.let { TEXT_REMOVED }
}
