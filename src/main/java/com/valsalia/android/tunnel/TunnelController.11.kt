package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.logic.FleetSweepSchedule
import com.valsalia.core.logic.ProvenServers
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

class TunnelController private constructor(
        private val clock: () -> Long,
) {
    private class OperatorHeard(val place: PublicPlace, val asn: Long, val ask: Long)

    /**
     * Asks off the tunnel who the provider is and, when the session's list needs it, the
     * provider's server list, then hands what was heard to the AI walk.
     */
    private suspend fun lookUpForTheSession(
            session: AiSession,
            number: Long,
            why: String,
            hands: SessionSweepHands,
    ) {
        val ask = session.ask ?: return
        // The door read before the ask, again after its answer.
        val doorHeard = doorOf(hands)
        val bornLookup = clock()
        var whoamiDoor: CentralEndpoint.AnsweredDoor? = null
        val whoamiHeard: PublicPlace? = try {
            hands.whoami { door -> whoamiDoor = door }
        } catch (error: CancellationException) {
            // A cancellation is rethrown only when this coroutine itself was cancelled. One raised
            // inside the call while we are still active counts as no answer, the same as any other
            // failure.
            if (!coroutineContext.isActive) throw error
            null
        } catch (error: Exception) {
            null
        }
        val doorAnswered = doorOf(hands)
        /**
         * The lookup suspended, so a newer ask may have replaced this one. A stale answer is
         * dropped here, and checked again inside each aiLater block because those run later still.
         */
        if (!ask.stillWanted(number)) return
        if (whoamiHeard == null) {
            // Not one address spoke for the provider.
            sweepTape("provider: unknown — asked by the extension, $why; no address answered /api/whoami off-tunnel")
            aiLater(session) {
                if (ask.stillWanted(number)) operatorUnknown(session, number)
            }
            return
        }
        val exitAsn = whoamiHeard.asn
        /**
         * Both door readings go along with the place. A result that is not the same object as
         * whoamiHeard means it was altered, and the tape line marks that.
         */
        val sanitized = Companion.reportPlace(whoamiHeard, doorHeard, doorAnswered)
        val note = if (sanitized !== whoamiHeard) {
            " — through a front: its reports name no origin"
        } else ""
        sweepTape(
            "provider: ${exitAsn?.let { "AS$it" } ?: "AS?"} ${whoamiHeard.asName.orEmpty()} — asked by the extension, $why · door ${doorAnswered ?: "override"}$note",
        )
        val doorAsked = whoamiDoor
        /**
         * An AS is needed to judge whether the operator's list is wanted.
         */
        if (exitAsn == null) {
            // No AS, no server list.
            aiLater(session) {
                if (ask.stillWanted(number)) operatorUnknown(session, number)
            }
            return
        }
        var listDoor: CentralEndpoint.AnsweredDoor? = null
        val bornList = clock()
        val servers = hands.servers
        val listHeard: List<Server>? = if (
            // The operator's word is asked only when the session's list needs it for this AS.
            servers != null &&
                ProvenServers.needsTheOperatorsWord(sessionList(session), exitAsn)
        ) {
            val heard = try {
                servers { door -> listDoor = door }
            } catch (error: CancellationException) {
                if (!coroutineContext.isActive) throw error
                null
            } catch (error: Exception) {
                null
            }
            // Same staleness check after the list call suspended.
            if (!ask.stillWanted(number)) return
            if (heard == null) {
                sweepTape(
                    "server list: unknown — asked by the extension for AS$exitAsn, no door answered off the tunnel",
                )
            }
            heard
        } else null
        val doorAfterList = if (listHeard == null) {
            null // An unknown heard nothing; only a list can carry a door of its own.
        } else {
            listDoor
        }
        aiLater(session) {
            if (ask.stillWanted(number)) operatorAnswered(session, sanitized, exitAsn, listHeard, number)
        }
    }

    suspend fun operatorAnswered(
            session: AiSession,
            place: PublicPlace,
            asn: Long,
            servers: List<Server>?,
            ask: Long,
    ) {
        // The list lands in the session carrying the operator's word.
        servers?.let { landed ->
            val carried = ProvenServers.carryingTheOperatorsWord(sessionList(session), landed)
            // The list is replaced before the walk hears of it, so operatorCame already sees the
            // carried list.
            session.list = carried
            aiTape(
                "server list: ${landed.size} nodes off the tunnel — asked by the extension for AS$asn · " +
                    ProvenServers.wordLine(landed, carried, session.choice, asn),
            )
        }
        session.heard = OperatorHeard(place, asn, ask)
        // The arm is read before operatorCame runs, so the sweep that was running when the answer
        // came is the one told, even if carrying out the walk's act changes session.sweeping.
        val arm = session.sweeping
        operatorCame(session, asn, listLanded = servers != null)
        // A sweep still running hears the answer too.
        val sweeping = arm?.takeIf { !it.isStopped }
        if (sweeping != null) {
            try {
                sweeping.sweeper.providerAnswered(place, asn, ask)
            } catch (error: CancellationException) {
                // Only cancellation passes through. Any other failure of the sweep is logged so it
                // cannot stop the answer reaching the session.
                throw error
            } catch (error: Exception) {
                Log.e(
                    "ValsaLiaTunnel",
                    "carry: the sweep's provider answered failed unexpectedly (${error.javaClass.name})",
                )
            }
        }
    }

    suspend fun operatorUnknown(session: AiSession, ask: Long) {
        // A sweep still running hears that the provider stayed unknown.
        val sweeping = session.sweeping?.takeIf { !it.isStopped }
        if (sweeping != null) {
            try {
                // Here the sweep is told before the walk steps, while in operatorAnswered the walk
                // steps first.
                sweeping.sweeper.providerFailed(ask)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(
                    "ValsaLiaTunnel",
                    "carry: the sweep's provider failed failed unexpectedly (${error.javaClass.name})",
                )
            }
        }
        operatorCame(session, asn = null, listLanded = false)
    }

    /**
     * Steps the walk with what the operator came with and carries out what it decided.
     */
    suspend fun operatorCame(session: AiSession, asn: Long?, listLanded: Boolean) {
        // Everything the operator came with is here now — the short timer's job is done.
        if (session.walk.waiting) {
            session.operatorWait?.cancel()
            session.operatorWait = null
        }
        val act = session.walk.operatorCame(asn, listLanded)
        writeNotes(session)
        carryOut(session, act)
    }

    /**
     * Hands the end of a fleet pass to the AI walk.
     */
    private fun aiPassEnded(session: AiSession, end: FleetSweepSchedule.PassEnd) {
        // The walk is stepped later through aiLater, not inside the pass-end callback.
        aiLater(session) {
            carryOut(session, session.walk.passEnded(end))
        }
    }
}
