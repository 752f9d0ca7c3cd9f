package com.valsalia.core.logic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the server list is ordered. */
object ServerOrder {
    /** The orders the list offers; the serial name is the stored word. */
    @Serializable
    enum class Kind(val title: String) {
        @SerialName("ping") Ping("Ping"),
        @SerialName("country") Country("Country"),
    }
}
