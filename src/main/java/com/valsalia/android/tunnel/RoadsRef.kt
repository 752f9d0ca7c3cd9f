package com.valsalia.android.tunnel

/** An instance method reference to [TunnelRoadReading.roads]. */
internal class RoadsRef(private val reading: TunnelRoadReading) : () -> List<TunnelRoadReading.Under> {
    /**
     * Calls roads on every invoke and returns that list as given, even when empty.
     */
    override fun invoke(): List<TunnelRoadReading.Under> {
        return reading.roads()
    }
}
