package com.valsalia.core.logic

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Decides whether a release found in the release feed is worth offering.
 * A release with no build number or no install URL offers nothing.
 */
object UpdateCheck {

    /** The running build, read from CFBundleVersion. Zero when it is missing
     *  or not a number, which is never worth being asked to update. */
    fun runningBuild(cfBundleVersion: String?): Long = cfBundleVersion?.toLongOrNull() ?: 0

    /** We offer only when we can both tell the difference and point at
     *  something. */
    fun isWorthOffering(release: IOSRelease, running: Long): Boolean {
        // A zero or negative build on either side means it is unknown, and nothing is offered.
        if (release.build <= 0 || running <= 0) return false
        // Only emptiness is checked here; installPage may still return null.
        if (release.installURL.isEmpty()) return false
        // Strictly newer, so the same build is not offered.
        return release.build > running
    }

    /** The release's install URL, or null when it has none or it does not
     *  parse. */
    fun installPage(release: IOSRelease): HttpUrl? =
        if (release.installURL.isEmpty()) null else release.installURL.toHttpUrlOrNull()
}
