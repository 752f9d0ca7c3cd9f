package com.valsalia.core.logic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the encoded strings, so renaming a case leaves the encoding unchanged.
 */
@Serializable
enum class NodeListState {
    @SerialName("proven") Proven,    // kept, or proven on a chosen channel against this node
    @SerialName("vouched") Vouched,   // vouched for on a chosen channel
    @SerialName("unmeasured") Unmeasured, // no conclusive measurement against this node
    @SerialName("noWayIn") NoWayIn;   // measured, but no offered way connected.
}
