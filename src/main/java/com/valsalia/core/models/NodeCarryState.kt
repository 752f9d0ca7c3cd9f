/*
 * Lists the step states, each serialized under the SerialName string shown rather than its Kotlin
 * name.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-step measurement state. */
@Serializable
enum class NodeCarryState {
    @SerialName("pending") Pending,
    /**
     * NodeCarryRow.isMeasuring is true while any step holds this state.
     */
    @SerialName("running") Running,
    @SerialName("ok") Ok,
    @SerialName("failed") Failed,
    @SerialName("ours") Ours,
    @SerialName("skipped") Skipped,
    @SerialName("notMeasured") NotMeasured,
    @SerialName("disabled") Disabled,
}
