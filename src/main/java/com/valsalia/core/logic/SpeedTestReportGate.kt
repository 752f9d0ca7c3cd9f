package com.valsalia.core.logic

import com.valsalia.core.models.PhoneOrigin

/**
 * Whether a finished measurement is sent to the collector, and the reason it is
 * kept on the device if not.
 */
object SpeedTestReportGate {
    /** The door tag that marks a run through our own front door; such a run is kept. */
    const val FRONT_DOOR_TAG = "front"

    /** Either send, or keep with the reason as a value the UI maps to its sentence. */
    sealed interface Verdict {
        data object Send : Verdict
        data class Keep(val reason: KeepReason) : Verdict
    }

    enum class KeepReason {
        /** The run was at home. */
        Home,
        /** Sharing is off on this phone. */
        SharingOffHere,
        /** The config was not received. */
        ConfigNotReceived,
        /** Sharing is off in the account. */
        SharingOffInAccount,
        /** The run was interrupted. */
        Interrupted,
        /** The run was missed. */
        Missed,
        /** The context at the end differs from the one at the start. */
        ContextChanged,
        /** The phone's origin carries no ASN. */
        NoOperator,
        /** Our own front door was in the path. */
        FrontDoor,
    }

    /**
     * The checks run in order; the first that applies keeps the result with its
     * reason, and a run that passes them all is sent.
     */
    fun verdict(
        home: Boolean,
        sharingLocal: Boolean,
        configReceived: Boolean,
        sharingServed: Boolean,
        interrupted: Boolean,
        missed: Boolean,
        atStart: SpeedTestContext,
        atEnd: SpeedTestContext,
        origin: PhoneOrigin?,
        doorTag: String,
    ): Verdict = when {
        // The order decides the reason. A home run with sharing off reports Home.
        home -> Verdict.Keep(KeepReason.Home)
        !sharingLocal -> Verdict.Keep(KeepReason.SharingOffHere)
        !configReceived -> Verdict.Keep(KeepReason.ConfigNotReceived)
        !sharingServed -> Verdict.Keep(KeepReason.SharingOffInAccount)
        interrupted -> Verdict.Keep(KeepReason.Interrupted)
        missed -> Verdict.Keep(KeepReason.Missed)
        // Contexts are compared with equals. Any difference keeps the result.
        atStart != atEnd -> Verdict.Keep(KeepReason.ContextChanged)
        // A missing origin is treated the same as one without an ASN.
        origin?.asn == null -> Verdict.Keep(KeepReason.NoOperator)
        // This is an exact, case-sensitive match on the tag.
        doorTag == FRONT_DOOR_TAG -> Verdict.Keep(KeepReason.FrontDoor)
        else -> Verdict.Send
    }
}
