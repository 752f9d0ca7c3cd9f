package com.valsalia.core.client

import java.security.KeyStore
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateException
import java.security.cert.CertificateParsingException
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.security.GeneralSecurityException
import java.time.Instant
import java.util.Date
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * Hostname-agnostic TLS trust: the server chain is checked against a fixed
 * name candidate rather than the dialed hostname, and must then carry an
 * SPKI we recognize. Both checks fail closed:
 *
 *  - **Chain** — OkHttp's `OkHostnameVerifier` runs alongside (not instead
 *    of) the normal X.509 chain validation against platform roots, but the
 *    *name candidate* is `expectedHost` plus any `alternates` rather than
 *    the dial hostname. An unverifiable chain is rejected before pinning
 *    ever runs.
 *  - **SPKI pin** — some cert in the chain must hash, via `SPKI.sha256`, to
 *    a member of [pins].
 */
public class ExpectedHostTrust(
    public val expectedHost: String,
    public val alternates: List<String> = emptyList(),
    /**
     * Optional anchor override for hermetic tests. `null` (the default) uses
     * the platform's built-in roots via the default [TrustManagerFactory].
     */
    private val anchors: List<X509Certificate>? = null,
    /** SPKI pins; defaults to [CAPins.production]. */
    private val pins: Set<String> = CAPins.production,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Only server certificates are verified.
        throw CertificateException("ExpectedHostTrust: client certificates are not supported")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // No time is passed here, so validity is checked against the real current clock.
        if (!evaluate(chain.toList(), expectedHost, alternates, anchors = anchors, pins = pins)) {
            throw CertificateException("ExpectedHostTrust: no name matched a pinned chain for $expectedHost")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Only meaningful when an anchor override is supplied (hermetic
        // tests). Otherwise the platform store backs chain validation, so an
        // empty array is returned.
        return anchors?.toTypedArray() ?: emptyArray()
    }

    /**
     * The name-fallback dance, extracted as a pure function so tests drive it
     * with fixture chains and named policies — no live TLS endpoint needed.
     * [expectedHost] first, then each [alternates] entry, each exercising the
     * full chain check; the pin is asserted against whichever name first
     * produced a verifying chain. [anchors] swaps the trust roots for
     * hermetic tests (see [ExpectedHostTrust]); null keeps platform roots.
     */
    public companion object {
        /**
         * Verify by walking the candidate names in order ([expectedHost] then
         * any [alternates] not already listed), returning true iff the first
         * name whose chain checks out also yields a pinned SPKI. Each
         * `evaluateOne` call (below) runs the fail-closed checks per
         * candidate — EKU, OkHostnameVerifier name check, and full PKIX chain
         * validation — before the pin is ever consulted.
         */
        public fun evaluate(
            chain: List<X509Certificate>,
            expectedHost: String,
            alternates: List<String> = emptyList(),
            at: Instant? = null,
            anchors: List<X509Certificate>? = null,
            pins: Set<String> = CAPins.production,
        ): Boolean {
            val candidates = buildList {
                add(expectedHost)
                // Keeps order and skips duplicates, so each name is checked at most once. Example:
                // host "a" with alternates ["a", "b", "b"] gives the candidates ["a", "b"].
                alternates.forEach { if (it !in this) add(it) }
            }
            for (name in candidates) {
                val valid = evaluateOne(chain, name, at, anchors) ?: continue
                // Only the first name whose chain verifies is pin-checked, and its result is
                // returned as is; a pin miss there is final, and later alternates are never tried.
                // The refusal note names expectedHost, not the candidate that verified.
                return carriesAPin(valid.path, valid.anchor, pins, expectedHost)
            }
            return false
        }

        /** Observability hook, invoked when a verified chain carries no pin. */
        @Volatile
        var note: ((String) -> Unit)? = null

        /**
         * A pinned SPKI anywhere in `path + anchor` opens the gate; otherwise
         * the refusal is reported through [note]. Only name-checked chains
         * reach the scan.
         */
        private fun carriesAPin(
            path: List<X509Certificate>,
            anchor: X509Certificate,
            pins: Set<String>,
            name: String,
        ): Boolean {
            // The built cert path leaves out the trust anchor, so the anchor is appended to let a
            // pinned root count. A null hash from SPKI.sha256 counts as no match.
            if ((path + anchor).any { SPKI.sha256(it)?.let(pins::contains) == true }) return true
            val trusted = (path + anchor).lastOrNull()?.let(::subjectSummary) ?: "no chain"
            note?.invoke("trust: issuer not pinned ($trusted) for $name — the system trusts this chain and none of its keys is ours")
            return false
        }

        /** `CN=` of a trust anchor, falling back to the full subject; for
         * the diagnostic line only — never a trust decision. */
        private fun subjectSummary(cert: X509Certificate): String =
            Regex("(?i)CN=([^,]*)").find(cert.subjectX500Principal.name)
                ?.groupValues?.get(1)?.trim()
                ?.ifEmpty { null } ?: cert.subjectX500Principal.name

        /** The verified path of one name candidate and the anchor it was built on. */
        private class Validated(val path: List<X509Certificate>, val anchor: X509Certificate)

        /** One name candidate through the full fail-closed checks, or null. */
        private fun evaluateOne(
            chain: List<X509Certificate>,
            name: String,
            at: Instant?,
            anchors: List<X509Certificate>?,
        ): Validated? {
            /**
             * Guards the chain[0] reads below.
             */
            if (chain.isEmpty()) return null
            // EKU before anything else: a code-signing / email-only chain must
            // never establish trust, so gate on it ahead of the hostname and
            // chain checks below, fail closed. Absent EKU == "any", so this
            // never rejects a conventional end cert.
            if (!allowsServerAuth(chain[0])) return null
            // Hostname against OUR fixed candidate, never a URL-derived host:
            // a cert naming the wrong host fails here.
            if (!OkHostnameVerifier.verify(name, chain[0])) return null
            /**
             * An override replaces the platform roots entirely; it does not add to them.
             */
            val roots = anchors ?: systemRoots()
            /**
             * PKIXBuilderParameters refuses an empty anchor set, so no roots means no trust rather
             * than an exception.
             */
            if (roots.isEmpty()) return null
            return try {
                // Anchors carry no name constraints. The selector forces the built path to end at
                // chain[0], the same leaf the EKU and hostname checks just passed.
                val params = PKIXBuilderParameters(roots.map { TrustAnchor(it, null) }.toSet(),
                    X509CertSelector().also { it.certificate = chain[0] })
                // No revocation checking.
                params.isRevocationEnabled = false
                // PKIX validity checks read this clock. Null == real now.
                params.date = at?.let { Date.from(it) }
                // The presented certs only supply intermediates to the builder; their order beyond
                // the leaf does not matter, and extras it cannot use are ignored.
                params.addCertStore(CertStore.getInstance(
                    "Collection", CollectionCertStoreParameters(chain)))
                val result = CertPathBuilder.getInstance("PKIX")
                    .build(params) as PKIXCertPathBuilderResult
                @Suppress("UNCHECKED_CAST")
                Validated(result.certPath.certificates as List<X509Certificate>, result.trustAnchor.trustedCert)
            } catch (e: GeneralSecurityException) {
                // Path-building failures, such as no path to a root or an expired cert at the
                // checked date, throw subclasses of GeneralSecurityException. They make this
                // candidate fail, and the next name is tried.
                null
            }
        }

        /**
         * Absent EXTENDED_KEY_USAGE → any certificate may serve TLS, so this
         * returns true and the chain is judged on PKIX validity alone.
         * When present it MUST contain `id-kp-serverAuth` (1.3.6.1.5.5.7.3.1)
         * OR `anyExtendedKeyUsage` (2.5.29.37.0). An unparseable extension
         * is rejected.
         */
        private fun allowsServerAuth(cert: X509Certificate): Boolean {
            val ekus = try {
                cert.getExtendedKeyUsage() // null iff the extension is absent
            } catch (e: CertificateParsingException) {
                return false // unparseable → its EKUs can't be trusted → reject
            } ?: return true // absent = unrestricted (any)
            // getExtendedKeyUsage returns OIDs in dotted-string form, so plain string matching is
            // enough.
            return "1.3.6.1.5.5.7.3.1" in ekus || "2.5.29.37.0" in ekus
        }

        private fun systemRoots(): List<X509Certificate> {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the default factory load the platform's built-in roots. This
            // runs again for every candidate name.
            tmf.init(null as KeyStore?)
            val manager = tmf.trustManagers.filterIsInstance<X509TrustManager>()
                .firstOrNull() ?: return emptyList()
            return manager.acceptedIssuers.toList()
        }
    }
}
