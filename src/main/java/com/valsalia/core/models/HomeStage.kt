/*
 * Lists the home connection stages with their wire strings, and the companion's invoke maps a raw
 * string back to its stage.
 */
package com.valsalia.core.models

import kotlinx.serialization.Serializable

/**
 * The stages of a home connection, each with its exact wire string.
 */
@Serializable
enum class HomeStage(val rawValue: String) {
    Params("params"),
    Token("token"),
    Locked("locked"),
    Mailbox("mailbox"),
    Note("note"),
    Socket("socket"),
    Stun("stun"),
    Announce("announce"),
    Relay("relay"),
    Device("device"),
    Handshake("handshake"),
    Session("session"),
    Key("key"),
    Address("address"),
    Knock("knock"),
    Approval("approval"),
    Simulator("simulator"),
    Connect("connect");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "relay" gives Relay, while "Relay" or any
         * unknown string gives null.
         */
        operator fun invoke(rawValue: String): HomeStage? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
