/*
 * Maps the core's connection failures and raw strings to one outcome each, and gives each outcome
 * a full sentence and a short label for the user. The two companion invoke operators let callers
 * write HomeOutcome(failure) or HomeOutcome("locked"), and both return null when nothing fits.
 * Each entry's rawValue repeats its SerialName, so JSON decoding and the raw-string lookup agree.
 * The when blocks have no else branch, so a new entry will not compile until it has both a text
 * and a short label.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a connection to the home node failed, by the core's raw value. */
@Serializable
enum class HomeOutcome(val rawValue: String) {

    /**
     * Keep rawValue equal to the SerialName string, or invoke(rawValue) and serialization will
     * disagree on the same value.
     */
    @SerialName("waiting_for_approval") WaitingForApproval("waiting_for_approval"),
    @SerialName("locked") Locked("locked"),
    @SerialName("unreachable") Unreachable("unreachable"),
    @SerialName("punch_failed") PunchFailed("punch_failed"),
    @SerialName("local") Local("local"),
    @SerialName("address_moved") AddressMoved("address_moved"),

    /** The relay did not answer or refused; the text blames the relay, not the node. */
    @SerialName("relay_failed") RelayFailed("relay_failed");

    companion object {
        /** Maps a core failure; a simulator failure has no outcome. */
        operator fun invoke(failure: HomeFailure): HomeOutcome? =
            when (failure) {
                // This when is exhaustive over HomeFailure with no else branch, so a new
                // HomeFailure case will not compile until it is mapped here.
                HomeFailure.WaitingForApproval -> WaitingForApproval
                HomeFailure.Locked -> Locked
                HomeFailure.Unreachable -> Unreachable
                HomeFailure.PunchFailed -> PunchFailed
                HomeFailure.Local -> Local
                HomeFailure.AddressMoved -> AddressMoved
                HomeFailure.RelayFailed -> RelayFailed
                HomeFailure.Simulator -> null
            }

        /**
         * The match is exact and case-sensitive: "locked" gives Locked, while "Locked" or an empty
         * string gives null.
         */
        operator fun invoke(rawValue: String): HomeOutcome? = entries.firstOrNull { it.rawValue == rawValue }
    }

    /** The full sentence for the user; it names no address. */
    val text: String
        get() =
            when (this) {
                WaitingForApproval -> "The node's owner has not approved this device yet. Ask them to tick it — and connect again."
                Locked -> "This node's token is locked with a password. Enter it on the node's screen."
                Unreachable -> "The node's note cannot be read: the relay is unreachable, or the node has not checked in for a long time."
                PunchFailed -> "The path to the node did not open. If you are on the same network as the node, that is normal: connect from another one. If the node has a fixed address, check that the port on its router is forwarded."
                Local -> "Could not prepare the connection on this device."
                AddressMoved -> "The node gave this device a different address while connecting. Try again."
                RelayFailed -> "The relay did not accept this connection: it did not answer, or refused. The node is not at fault — relays are used when the direct path does not open. Try again, or from another network."
            }

    /** The same failures in a few words. */
    val short: String
        get() =
            when (this) {
                // Labels are fragments without a final period, unlike the full sentences in text.
                WaitingForApproval -> "Owner has not approved this device yet"
                Locked -> "Node token is locked with a password"
                Unreachable -> "Node's note cannot be read"
                PunchFailed -> "Path to the node did not open"
                Local -> "Could not prepare the connection"
                AddressMoved -> "Address changed while connecting"
                RelayFailed -> "Relay did not accept the connection"
            }
}
