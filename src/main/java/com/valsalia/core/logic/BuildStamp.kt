package com.valsalia.core.logic

/**
 * The answer to "which build are you looking at".
 *
 * Built in one place so that every pane that shows it and every report that copies it
 * show the same string.
 */
object BuildStamp {
    /** "name version (build)", with " · commit" appended when a commit is known; missing parts read "?". */
    fun line(
        name: String = "ValsaLia",
        `short`: String?,
        build: String?,
        commit: String?,
    ): String {
        // With short "1.2", build "45" and no commit this gives "ValsaLia 1.2 (45)".
        val v = "$name ${`short` ?: "?"} (${build ?: "?"})"
        // An empty commit counts as none, so no bare separator is added.
        return if (commit.isNullOrEmpty()) v else "$v · $commit"
    }

    /** "b" followed by the build, or null when there is no build. */
    fun badge(build: String?): String? = if (build.isNullOrEmpty()) null else "b$build"
}
