package com.valsalia.core.client

/** Where a candidate came from, in words the user can tell apart. */
public enum class CandidateSource {
    /** The candidate that last worked on this network. */
    Remembered,

    /** One of Central's own addresses. */
    CentralAddress,

    /** A node from the server list. */
    ServedFront,

    /** A node compiled into the app. */
    Seed,

    /** Central reached through a node's VLESS rung. */
    VlessDoor;

    /**
     * Kept apart from the enum names, so renaming a case leaves these strings unchanged.
     */
    public val rawValue: String get() = when (this) {
        Remembered -> "remembered"
        CentralAddress -> "centralAddress"
        ServedFront -> "servedFront"
        Seed -> "seed"
        VlessDoor -> "vlessDoor"
    }

    /** Plain-language phrase describing the source. */
    public val word: String get() = when (this) {
        // User-facing text. Each phrase must stay distinct so sources can be told apart.
        Remembered -> "remembered for this network"
        CentralAddress -> "Central's own address"
        ServedFront -> "a node from the server list"
        Seed -> "a node compiled into the app"
        VlessDoor -> "Central through a node's VLESS rung"
    }
}
