package com.valsalia.android.ui.carry

/**
 * Bound reference to [CarryReading.recheckNode] on the given reading.
 */
private class CarryRecheckNode(private val reading: CarryReading) : (Long) -> Unit {
    /**
     * Forwards each ID as given, with no filtering or deduplication.
     */
    override fun invoke(id: Long) {
        reading.recheckNode(id)
    }
}
