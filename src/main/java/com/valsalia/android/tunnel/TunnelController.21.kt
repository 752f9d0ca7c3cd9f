package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.core.logic.FleetWatch
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.HomeResolveParams
import com.valsalia.core.models.PublicPlace
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import okhttp3.HttpUrl

class TunnelController(
    private val alwaysOn: () -> Boolean,
    private val home: HomeCalls,
    private val lockdown: () -> Boolean,
    private val fleet: FleetHands,
) {

    /**
     * The bound hand a fleet run reads the witness and the volume through.
     * A failing call is logged and taped, then answered as silence;
     * cancellation still passes through.
     */
    private inner class GuardedBound(
        private val run: FleetRun,
        private val inner: FleetDriver.Bound,
    ) : FleetDriver.Bound {
        override suspend fun witness(): FleetWatch.Finding.Witness? = try {
            inner.witness()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // The log gets the full class name, while the tape keeps only the short one.
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the witness hand " +
                "failed unexpectedly (${e.javaClass.name})")
            tape(run, "watch: the witness could not be asked " +
                "(${e.javaClass.simpleName}) \u2014 silence")
            null
        }

        override suspend fun volume(url: HttpUrl, wanted: Int): FleetDriver.Volume = try {
            inner.volume(url, wanted)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the volume hand " +
                "failed unexpectedly (${e.javaClass.name})")
            tape(run, "watch: the volume could not be pulled " +
                "(${e.javaClass.simpleName}) \u2014 silence")
            // Zero in both fields answers as silence, like the null witness above.
            FleetDriver.Volume(0L, 0L)
        }
    }

    /** The state of a live home session. */
    private class HomeLive(
        val nodeID: String,
        var plan: TunnelPlan,
        @Volatile var device: Int?,
        var facts: HomeSessionFacts,
        val gen: Long,
        var routing: Routing = Routing.EVERYTHING,
    ) {
        var failing: Boolean = false
        var lastOutcome: String? = null
        var downSince: Long? = null
    }

    /** The outcome of preparing a home connection: ready to resolve, or refused. */
    private sealed class HomePrep {
        abstract val name: String

        class Ready(
            override val name: String,
            val params: HomeResolveParams,
        ) : HomePrep() {
            /**
             * Ready is not a data class, so without this override only the default identity would
             * print.
             */
            override fun toString(): String = "Ready(name=$name, params=$params)"
        }

        class Refused(
            override val name: String,
            val text: String,
            val outcome: HomeOutcome?,
            val word: String,
        ) : HomePrep()
    }

    /** Coroutine context marker for work running inside a command. */
    private class InCommand : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<InCommand>
    }

    @Volatile private var live: Live? = null

    /** A live tunnel: its target, socket and the context it was brought up with. */
    private class Live(
        val target: TunnelTarget,
        val place: String,
        val name: String,
        val since: Long,
        var fd: OnceFd,
        val xray: TunnelPlan.Engine.Xray?,
        var alwaysOn: Boolean = false,
        val country: String = "",
        val countryCode: String = "",
        val home: HomeLive? = null,
        val road: String? = null,
        var lockdown: Boolean = false,
        val split: PlanSplit = PlanSplit.everything,
        val fleet: FleetRun? = null,
        var press: Press?,
    ) {
        val serverID: Long?
            get() = target.serverID

        val engine: String
            get() = when {
                // Home is tested first, so a tunnel carrying both home and xray reports "home".
                home != null -> "home"
                xray != null -> "xray"
                else -> "awg"
            }

        /**
         * Only the word and engine are printed, so the descriptor and other state stay out of
         * logs.
         */
        override fun toString(): String = "Live(${target.word}, engine=$engine)"
    }

    /**
     * As a CancellationException it passes through handlers that rethrow cancellation, so it is
     * not logged as a failure.
     */
    private class NeverRan : CancellationException("cancelled before the home worker took it")

    /**
     * Closes the wrapped descriptor at most once. While the descriptor is lent out,
     * a close request is remembered and carried out when it is given back.
     */
    private class OnceFd(private val inner: TunnelFd) : TunnelFd {
        private var closeAsked = false
        private var closed = false
        private var lent = false

        override val fd: Int
            get() = inner.fd

        /**
         * Only the caller that sets closed under the lock goes on to close, so the inner
         * descriptor closes at most once. The close itself runs outside the lock.
         */
        override fun close() {
            synchronized(this) {
                if (closed) return
                // While lent, the request is only recorded, and giveBack carries it out.
                if (lent) {
                    closeAsked = true
                    return
                }
                closed = true
            }
            inner.close()
        }

        fun lend() {
            synchronized(this) {
                lent = true
            }
        }

        /**
         * With closeNow set it closes even when no close was asked; once closed, later calls do
         * nothing.
         */
        fun giveBack(closeNow: Boolean) {
            synchronized(this) {
                lent = false
                if (!closeNow && !closeAsked) return
                if (closed) return
                closed = true
            }
            inner.close()
        }
    }

    private class OperatorHeard(
        val place: PublicPlace,
        val asn: Long,
        val ask: Long,
    )

    private class Press(@Volatile var token: Long)
}
