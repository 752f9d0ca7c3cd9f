package com.valsalia.android.ui.legal

import android.content.res.AssetManager
import java.io.IOException

/**
 * The bundled terms and privacy policy.
 *
 * Each document is read from the app's assets.  A build that ships no
 * document gets `null` from [read], and the screen says so rather than
 * inventing text.
 */
enum class LegalDocument(val assetName: String, val linkTitle: String) {
    Terms("terms.md", "Terms of Use"),
    PrivacyPolicy("privacy-policy.md", "Privacy Policy"),
    ;

    /** The bundled Markdown source, or `null` when the build shipped none. */
    fun read(assets: AssetManager): String? =
        try {
            assets.open(assetName).bufferedReader().use { it.readText() }
        } catch (_: IOException) {
            // A missing asset and a failed read both end here, so callers get null rather than an
            // exception.
            null
        }
}
