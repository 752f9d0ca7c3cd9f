package com.valsalia.android.ui.speedtest

/**
 * One labeled fact surfaced by the speed test.
 *
 * [value] may carry a host or IP address, so [toString] redacts it.
 */
data class SpeedTestFact(val label: String, val value: String) {
    /**
     * The label stays visible, and the address-bearing value stays out of logs.
     */
    override fun toString(): String = "SpeedTestFact(label=$label, value=<redacted>)"
}
