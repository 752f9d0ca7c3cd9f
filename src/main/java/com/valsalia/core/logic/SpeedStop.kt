/*
 * Lists why SpeedStopRule ends a phase (byte ceiling reached, phase time elapsed, or rate
 * converged), serialized under lowercase names.
 */
package com.valsalia.core.logic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SpeedStop {
    @SerialName("converged") Converged,
    @SerialName("budget") Budget,
    @SerialName("timeout") Timeout,

    ;

    /**
     * Repeats each SerialName string by hand, so renaming a case means changing both places to
     * keep them equal.
     */
    val rawValue: String
        get() = when (this) {
            Converged -> "converged"
            Budget -> "budget"
            Timeout -> "timeout"
        }
}
