package com.valsalia.core.models

import com.valsalia.core.logic.NAT64

/**
 * The whole of one reachability check, and the verdict read from it.
 */
data class BlockDiagnosis(
    val control: Control,
    val lookup: Lookup,
    // The panel, asked by name.
    val name: Reach,
    // The panel, asked by address.
    val address: Reach,
    // Another of our machines.
    val sibling: Reach,
    val details: Details = Details(),
) {
    /**
     * Branches are tried in order and the first match wins. Each later branch relies on the
     * earlier ones having failed, so reordering changes verdicts.
     */
    val verdict: Verdict get() =
        when {
            // The panel answers by name: the road is clear.
            name == Reach.Reachable -> Verdict.Reachable

            // The check could not be run, so no block is named.
            name == Reach.Inconclusive -> Verdict.Undetermined

            // Neither the address nor the sibling answers: the control
            // address tells a foreign page apart from a dead road.
            address != Reach.Reachable && sibling != Reach.Reachable &&
                control == Control.Intercepted -> Verdict.CaptivePortal

            // This repeats the branch above with an unreachable control. An Open or NotAsked
            // control with neither host answering falls through to the lookup test and then to
            // DomainBlocked.
            address != Reach.Reachable && sibling != Reach.Reachable &&
                control == Control.Unreachable -> Verdict.NothingOffTunnel

            // The panel's name does not resolve to an expected address.
            lookup is Lookup.NoAnswer || lookup is Lookup.Unexpected -> Verdict.DnsBlocked

            // From here on the name resolves as expected.
            address == Reach.Reachable && sibling == Reach.Reachable -> Verdict.NameBlocked

            // The branch above has already taken the case where both answer, so here the sibling
            // is Unreachable or Inconclusive.
            address == Reach.Reachable -> Verdict.DomainNameBlocked

            // Another host answers and this address does not: the address
            // itself is cut.
            address == Reach.Unreachable && sibling == Reach.Reachable -> Verdict.AddressBlocked

            // The address could not be asked, so name and address cannot
            // be told apart.
            address == Reach.Inconclusive && sibling == Reach.Reachable -> Verdict.CentralBlocked

            // Nothing of ours answers.
            else -> Verdict.DomainBlocked
        }

    val summary: String get() = verdict.summary

    /**
     * The verdict's `code` is the fixed token here; `summary` is free prose.
     */
    val logLine: String get() = "reach check: ${verdict.code} — $summary"

    /** The probe's own words behind each answer, on one line. */
    val evidenceLine: String get() =
        "reach check evidence: resolver ${text(lookup)}; " +
            "by name ${text(name, details.name)}; " +
            "by address ${text(address, details.address)}; " +
            "sibling ${text(sibling, details.sibling)}; " +
            "control ${text(control, details.control)}; " +
            "path ${details.path.ifEmpty { "not named" }}"

    private companion object {
        /**
         * A non-empty probe detail always wins; the Reach wording is only the fallback for an
         * empty string.
         */
        fun text(reach: Reach, detail: String): String = detail.ifEmpty {
            when (reach) {
                Reach.Reachable -> "answered"
                Reach.Unreachable -> "no answer"
                Reach.Inconclusive -> "could not ask"
            }
        }

        fun text(control: Control, detail: String): String = detail.ifEmpty {
            when (control) {
                Control.Open -> "network open"
                Control.Intercepted -> "somebody else answered for it"
                Control.Unreachable -> "no answer"
                Control.NotAsked -> "not asked"
            }
        }

        /**
         * A NoAnswer with an empty `why` prints "nothing", the same word `of` already stores when
         * its detail is empty.
         */
        fun text(lookup: Lookup): String = when (lookup) {
            is Lookup.MatchesExpected -> "matches expected"
            is Lookup.Unexpected -> "other address — not the one we expect"
            is Lookup.NoAnswer -> lookup.why.ifEmpty { "nothing" }
        }
    }

    enum class Verdict {
        /** The panel answered: the road is clear, this is not a block. */
        Reachable,

        /** A foreign page answered for an outside address. */
        CaptivePortal,

        /** Nothing answers past the tunnel, not even the control address. */
        NothingOffTunnel,

        /** The panel's name does not resolve as expected on this network. */
        DnsBlocked,

        /** The address and another host answer; the panel by name does not. */
        NameBlocked,

        /** Another of our hosts answers while the panel's address does not. */
        AddressBlocked,

        /** The panel is unreachable and its address could not be asked. */
        CentralBlocked,

        /** The address answers while none of our names does. */
        DomainNameBlocked,

        /** Nothing of ours answers while an outside address does. */
        DomainBlocked,

        /** The check was not run. */
        Undetermined,
        ;

        /**
         * This is the short token written into `logLine`. Add one for every new Verdict, because
         * the `when` must stay exhaustive.
         */
        val code: String get() =
            when (this) {
                Reachable -> "reachable"
                CaptivePortal -> "captive-portal"
                NothingOffTunnel -> "nothing-off-tunnel"
                DnsBlocked -> "dns-blocked"
                NameBlocked -> "name-blocked"
                AddressBlocked -> "address-blocked"
                CentralBlocked -> "central-blocked"
                DomainNameBlocked -> "domain-name-blocked"
                DomainBlocked -> "domain-blocked"
                Undetermined -> "undetermined"
            }

        val summary: String get() =
            when (this) {
                Reachable -> "the panel answers — the road is clear, this is not a block"
                CaptivePortal -> "on this network a foreign page answers for an outside address — sign in " +
                    "to the network through a browser first"
                NothingOffTunnel -> "nothing answers past the tunnel — not ours, not the outside control " +
                    "address. That is the off-tunnel road, not the device: another VPN, or the " +
                    "tunnel itself, can be carrying while this one is dead"
                DnsBlocked -> "the panel's name does not resolve on this network — cut by name, before any " +
                    "connection"
                NameBlocked -> "Central's address is open, but the request by name is not: this network " +
                    "cuts the panel's name"
                AddressBlocked -> "another of our machines answers, Central's address does not: Central's " +
                    "address is cut"
                CentralBlocked -> "Central is unreachable; whether by name or by address cannot be said: " +
                    "this network has no IPv4, and the address could not be asked"
                DomainNameBlocked -> "none of our names answers while the road to the address is open: our " +
                    "domain is cut by name"
                DomainBlocked -> "nothing of ours answers while an outside address does: either our whole " +
                    "domain is cut, or the network both machines stand in"
                Undetermined -> "the check was not run: no physical interface past the tunnel was found"
            }
    }

    enum class Reach {
        Reachable,
        Unreachable,
        Inconclusive,
        ;
    }

    /** The answer of an outside control address. */
    enum class Control { Open, Intercepted, Unreachable, NotAsked, }

    // Addresses are redacted when rendered, not when stored.
    sealed interface Lookup {
        /** The name resolved to one of the expected addresses. */
        data class MatchesExpected(val addresses: List<String>) : Lookup {
            /**
             * This overrides the data-class default so the list is printed through `redacted`
             * rather than as stored. NoAnswer keeps the default form.
             */
            override fun toString(): String = "MatchesExpected(addresses=${redacted(addresses)})"
        }

        /** The name did not resolve; `why` is the probe's reason. */
        data class NoAnswer(val why: String) : Lookup
        data class Unexpected(val addresses: List<String>) : Lookup {
            override fun toString(): String = "Unexpected(addresses=${redacted(addresses)})"
        }

        companion object {
            /**
             * Decide from the addresses `resolved` returned: a match on
             * any of the `expected` set counts as expected.
             */
            fun of(resolved: List<String>, expected: List<String>, detail: String = ""): Lookup {
                // An empty result is NoAnswer even when `expected` is empty. A blank detail
                // becomes "nothing".
                if (resolved.isEmpty()) return NoAnswer(detail.ifEmpty { "nothing" })
                // The first expected entry that `NAT64.answers` accepts decides. With no expected
                // entries, any non-empty result is Unexpected.
                for (exp in expected) {
                    // The whole resolved list is kept, not only the matching entry.
                    if (NAT64.answers(resolved, exp)) return MatchesExpected(resolved)
                }
                return Unexpected(resolved)
            }
        }
    }

    /**
     * An empty field means the probe gave no words, and `text` then falls back to wording derived
     * from the enum.
     */
    data class Details(
        val name: String = "",
        val address: String = "",
        val sibling: String = "",
        val control: String = "",
        // The path the probe took, in its own words.
        val path: String = "",
    )
}
