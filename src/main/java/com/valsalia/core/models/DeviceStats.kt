/*
 * Holds a device's traffic statistics for kotlinx.serialization: lifetime received and sent byte
 * totals, per-day entries, and an accounts count that becomes null when absent.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceStats(
    val lifetime: RxTx,
    val daily: List<DailyStat>,
    val accounts: Long? = null
) {
    /**
     * Maps the JSON keys rx_bytes and tx_bytes onto camelCase properties.
     */
    @Serializable
    data class RxTx(
        @SerialName("rx_bytes") val rxBytes: Long,
        @SerialName("tx_bytes") val txBytes: Long
    )

    @Serializable
    data class DailyStat(
        val date: String,
        @SerialName("rx_bytes") val rxBytes: Long,
        @SerialName("tx_bytes") val txBytes: Long
    ) {
        /**
         * Entries with the same date share an id.
         */
        val id: String get() = date
        /**
         * For example, rxBytes 300 and txBytes 200 give 500.
         */
        val totalBytes: Long get() = rxBytes + txBytes
    }
}
