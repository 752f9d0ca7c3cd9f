package com.valsalia.android.ui.dashboard

/**
 * The press argument defaults to 0 when the caller gives none.
 */
class AiPress(
    val country: String?,
    private val dial: (asn: Long?, press: Long) -> Unit,
) {
    /** Hands the order to the host's dial. */
    fun send(asn: Long?, press: Long = 0) = dial(asn, press)
}
