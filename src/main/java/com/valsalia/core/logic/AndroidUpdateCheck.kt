package com.valsalia.core.logic

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The Android self-update decision: the release row must advertise a STRICTLY-NEWER integer
 * `build` than the build running on-device, the `beta_url` must parse under an acceptable scheme
 * (HTTPS, or cleartext when allowed), and `beta_sha256` must be a 64-char hex SHA-256.
 *
 * A `build` of 0 or an unparsable `beta_url` means no beta is offered. Any failed check yields null.
 */
object AndroidUpdateCheck {

    data class Offer(
        val version: String,
        val build: Long,
        val apkURL: HttpUrl,
        val sha256: String
    )

    private val sha256Pattern = Regex("[0-9a-fA-F]{64}")

    /**
     * Returns a verifiable [Offer] for a STRICTLY-NEWER beta than [running], or null. [allowCleartext]
     * admits an `http://` APK URL; when false, only HTTPS is accepted.
     */
    fun offer(release: AndroidRelease, running: Long, allowCleartext: Boolean): Offer? {
        /**
         * Equal builds are rejected: running 120 with release 120 gives null, release 121 gives an
         * offer.
         */
        if (release.build <= 0L || running <= 0L || release.build <= running) return null
        /**
         * An empty or malformed beta URL fails to parse and yields null.
         */
        val apkURL = release.betaURL.toHttpUrlOrNull() ?: return null
        if (!apkURL.isHttps && !allowCleartext) return null
        /**
         * matches() covers the whole string, so exactly 64 hex characters are required.
         */
        if (!sha256Pattern.matches(release.betaSHA256)) return null
        return Offer(
            version = release.version,
            build = release.build,
            apkURL = apkURL,
            sha256 = release.betaSHA256.lowercase()
        )
    }
}
