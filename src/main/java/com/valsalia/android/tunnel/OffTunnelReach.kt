package com.valsalia.android.tunnel

import com.valsalia.core.logic.SessionCarryVerdict
import java.net.ConnectException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Witnesses are plain public addresses on port 443, so a finished handshake with any of them means
 * traffic reaches out without the tunnel.
 */
object OffTunnelReach {
    /** These, unless the `valsalia.reach.witness` setting (`host:port`) points the witness at this machine. */
    val witnesses: List<Witness> get() = System.getProperty("valsalia.reach.witness")
        ?.let { listOf(Witness(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt())) } ?: listOf(
        Witness("1.1.1.1", 443),
        Witness("8.8.8.8", 443),
        Witness("77.88.8.8", 443),
    )

    val timeout: Duration = 4.toDuration(DurationUnit.SECONDS)

    data class Witness(val address: String, val port: Int)

    // True as soon as any witness completes a handshake outside the tunnel.
    suspend fun answers(
        witnesses: List<Witness> = OffTunnelReach.witnesses,
        connect: suspend (Witness) -> Boolean,
    ): Boolean =
        SessionCarryVerdict.firstAnswering(witnesses.map { witness ->
            suspend {
                // A false handshake becomes an exception, so that witness yields no answer.
                if (!connect(witness)) {
                    throw ConnectException("no handshake")
                }
            }
        }) != null
}
