package com.valsalia.android.tunnel

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetSession
import com.valsalia.core.logic.FleetWatch
import com.valsalia.core.models.ExtensionDoorNote
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

class TunnelController(
    private val clock: () -> Long,
    private val instant: () -> Instant,
    private val fleet: FleetHands?,
    private val sweep: SessionSweepHands,
    private val nodeSilent: (Long) -> Boolean,
    private val workedOn: (Long) -> Unit,
    private val scope: CoroutineScope,
) {
    /** The AI session in flight, or null. */
    @Volatile
    var ai: AiSession? = null
        private set

    /**
     * The walk hands of one fleet run: every hand works on this run only. A throw
     * from a hand is logged and answered with a safe fallback instead of escaping.
     */
    inner class RunHands(val run: FleetRun) : FleetDriver.Hands {

        /** The platform-held walk hands; their absence is a wiring fault. */
        private val process: FleetHands
            get() = fleet ?: throw IllegalStateException("a fleet walk with no hands")

        override fun say(line: String) = tape(run, line)

        override suspend fun raise(row: FleetAttemptTable.Row): String = try {
            underRunning { raiseRow(run, row) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the raise hand failed unexpectedly (${e.javaClass.name})",
            )
            "the raise failed unexpectedly (${e.javaClass.simpleName})"
        }

        override suspend fun renewPort(why: FleetSession.PortRenewal) {
            try {
                underRunning { renewRowPort(run, why) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e(
                    "ValsaLiaTunnel",
                    "fleet server=${run.serverID}: the new port hand failed unexpectedly (${e.javaClass.name})",
                )
                tape(run, "${why.prefix}: the port could not be renewed")
            }
        }

        override fun fail(face: String) {
            // The run's end is marked failed before either branch, so it is failed whether or not
            // an AI session is attached.
            run.end.fail()
            val session = run.ai
            // With no AI session, the fleet stop runs on its own coroutine in the inherited
            // context, so fail itself never suspends.
            if (session != null) aiNodeFailed(run, session, face) else scope.launch(inherited()) {
                underRunning {
                    if (stopFleet(run)) tape(
                        run,
                        "carry refused: ${if (face.contains("batched")) "batching has no head" else "diagnosis gave up"} — the carry stands on the direct address",
                    )
                }
            }
        }

        /** This run's window; a silenced node or a failed bind gives the silent one. */
        override fun bind(): FleetDriver.Bound? = try {
            // The debug lever is checked before rowUp, so a silenced node never binds.
            if (nodeSilent(run.serverID)) {
                tape(run, "watch: the debug lever keeps node ${run.serverID} silent")
                SilentBound
            } else run.rowUp?.let { process.bind(it) }?.let { GuardedBound(run, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the bind hand failed unexpectedly (${e.javaClass.name})",
            )
            tape(run, "watch: the watch could not be bound (${e.javaClass.simpleName}) — silence")
            SilentBound
        }

        override fun clock(): Instant = try {
            process.clock()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the clock hand failed unexpectedly (${e.javaClass.name})",
            )
            // The fallback reads the device wall clock, not the platform hand.
            Instant.now()
        }

        /** On a failed sleep, still waits the full duration. */
        override suspend fun sleep(duration: Duration) = try {
            process.sleep(duration)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the sleep hand failed unexpectedly (${e.javaClass.name})",
            )
            // The fallback still waits the full duration, so a failing sleep hand does not turn
            // the caller's loop into a busy spin.
            delay(duration)
        }

        override fun carried(serverID: Long) = workedOn(serverID)

        override suspend fun offTunnelAnswers(): FleetDriver.OffTunnelAnswer? = try {
            process.offTunnelAnswers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the off-tunnel ask hand failed unexpectedly (${e.javaClass.name})",
            )
            null
        }
    }

    /**
     * A carried node's sweep together with its own off-tunnel ask. Every ask method
     * does nothing (or answers null/false) when there is no ask.
     */
    inner class RunSweep(
        val node: Long,
        val made: TunnelSweepSeam.Made,
        val sweeper: FleetCarrySweeper,
        /** The ask on the carry's sweep, or `null` off the wire. */
        private val ownAsk: ProviderAsk?,
    ) {
        /** Set once by [stop]. */
        private val stopped = java.util.concurrent.atomic.AtomicBoolean(false)

        /** Teardown already ran. */
        val isStopped: Boolean get() = stopped.get()

        /** Relay a port request to the carried node. */
        fun ask(why: String, settle: Duration, numbered: Long? = null) {
            ownAsk?.ask(why, settle, numbered)
        }

        /** Retires our relay; null off the wire. */
        fun retire(): Long? = ownAsk?.retire()

        /** Is our relay still open? */
        suspend fun stillWanted(number: Long): Boolean = ownAsk?.stillWanted(number) ?: false

        /** A door came up while a relay was open: pass it on to the ask. */
        fun heard(
            number: Long,
            door: CentralEndpoint.AnsweredDoor,
            ask: ExtensionDoorNote.Ask,
            since: Long,
        ) {
            ownAsk?.heard(number, door, ask, since)
        }

        /** Retire this carried node; false if it was stopped already. */
        fun stop(why: String): Boolean {
            // compareAndSet lets only the first of several concurrent or repeated calls run
            // teardown; every later call returns false and touches neither the ask nor the
            // sweeper.
            if (!stopped.compareAndSet(false, true)) return false
            // Our relay closes with our sweep.
            ownAsk?.close()
            // A failed stop must not escape to the caller.
            try {
                sweeper.stop(why)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e(
                    "ValsaLiaTunnel",
                    "carry: the sweep's stop failed unexpectedly (${e.javaClass.name})",
                )
            }
            return true
        }
    }

    /** A bound that reads no volume and no witness, and never throws. */
    private object SilentBound : FleetDriver.Bound {
        /**
         * Both readings are zero.
         */
        override suspend fun volume(url: HttpUrl, wanted: Int): FleetDriver.Volume =
            FleetDriver.Volume(0L, 0L)

        override suspend fun witness(): FleetWatch.Finding.Witness? = null
    }
}
