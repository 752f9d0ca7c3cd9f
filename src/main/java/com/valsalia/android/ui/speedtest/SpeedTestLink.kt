package com.valsalia.android.ui.speedtest

/** Reads of the current network link and device for the speed test. */
interface SpeedTestLink {
    /** A label for the current link. */
    fun label(): String

    /** The device description. */
    fun device(): String

    /** The device's internal address. */
    fun internalAddress(): String?

    /** Whether traffic on the current link is expensive. */
    fun isExpensive(): Boolean
}
