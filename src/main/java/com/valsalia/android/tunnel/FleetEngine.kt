package com.valsalia.android.tunnel

/**
 * The fleet's engine: started on a [FleetTarget], stopped, woken, and able to
 * renew its local port.
 */
interface FleetEngine {
    val controlPlaneInForce: List<String>

    val renewsLocalPort: Boolean

    suspend fun renewLocalPort(): String

    suspend fun start(target: FleetTarget)

    suspend fun stop()

    fun wake()
}
