package com.valsalia.android.ui.speedtest

/** The default cap: none. */
object NoCap : () -> Long? {
    /**
     * With no cap, capped() returns the config unchanged.
     */
    override fun invoke(): Long? = null
}
