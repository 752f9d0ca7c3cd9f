package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.home.HomeNodeOwnership
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.models.ExtensionDoorNote
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.HomeResolveParams
import com.valsalia.core.storage.HomeIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

class TunnelController(
    /** The current time, read once per provider lookup. */
    private val clock: () -> Long,
    /** Whether an account is signed in at call time. */
    private val signedIn: () -> Boolean,
    /** The Home Nodes store; null when it cannot be read. */
    private val homeStore: () -> HomeNodeStore?,
    /** Where the sweep's tape lines go; null when nothing listens. */
    private val fleet: FleetHands?,
) {
    /**
     * The provider lookup: asks whoami who the extension's asks exit through, tapes the
     * answer and hands it to the sweep. A sweep that is no longer wanted leaves silently.
     */
    private suspend fun lookUp(
        sweep: RunSweep,
        number: Long,
        why: String,
        hands: SessionSweepHands,
    ) {
        // The door is read before and after the call, and both reads go to reportPlace to judge
        // whether a front answered.
        val doorBefore = doorOf(hands)
        // Taken before whoami, so heard gets the time the ask began.
        val t0 = clock()
        var answered: CentralEndpoint.AnsweredDoor? = null
        val place = try {
            hands.whoami { answered = it }
        } catch (ce: CancellationException) {
            // A cancellation while this coroutine is still active came from inside whoami, so it
            // counts as no answer. If this coroutine was cancelled, the exception is rethrown so
            // cancellation still spreads.
            if (currentCoroutineContext().isActive) null else throw ce
        } catch (_: Exception) {
            null
        }
        val doorAfter = doorOf(hands)
        // Checked only after the suspending call, because the sweep may have moved on meanwhile. A
        // stale lookup then leaves with no tape line and no sweeper call.
        if (!sweep.stillWanted(number)) return
        if (place == null) {
            sweepTape("provider: unknown — asked by the extension, $why; no address answered /api/whoami off-tunnel")
            guardedSweep("provider failed") { sweep.sweeper.providerFailed(number) }
            return
        }
        // The door that answered the whoami, when it said which.
        answered?.let { sweep.heard(number, it, ExtensionDoorNote.Ask.Provider, t0) }
        val provider = place.asn
        // A place other than the looked-up one means the doors showed a front.
        val reported = reportPlace(place, doorBefore, doorAfter)
        // This compares references: a front shows only when reportPlace hands back a different
        // object.
        val tw = if (reported !== place) " — through a front: its reports name no origin" else ""
        sweepTape("provider: ${provider?.let { "AS$it" } ?: "AS?"} ${place.asName ?: ""} — asked by the extension, $why · door ${doorAfter ?: "override"}$tw")
        // A place without an ASN still fails the lookup, but only after its tape line has been
        // written.
        if (provider == null) {
            guardedSweep("provider failed") { sweep.sweeper.providerFailed(number) }
            return
        }
        guardedSweep("provider answered") {
            sweep.sweeper.providerAnswered(reported, provider, number)
        }
    }

    /**
     * A throwing doorTag gives "unread", which keeps it apart from null. The tape shows null as
     * "override".
     */
    private fun doorOf(hands: SessionSweepHands): String? =
        try { hands.doorTag() } catch (_: Exception) { "unread" }

    /** Each sweep line goes to the fleet masked. Best-effort: a failure is only logged. */
    private fun sweepTape(line: String) {
        try { fleet?.say(masked(line, emptyList())) } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "carry: the tape failed unexpectedly (${e.javaClass.name})")
        }
    }

    /** Runs one sweep-side step; a failure other than cancellation is logged, not rethrown. */
    private inline fun guardedSweep(what: String, block: () -> Unit) {
        try {
            block()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "carry: the sweep's $what failed unexpectedly (${e.javaClass.name})")
        }
    }

    /**
     * Checks every condition a home-node connect needs — sign-in, a readable store, ownership,
     * a token, an unlocked node and this device's identity — and returns the resolve params or
     * the refusal. The identity bytes are wiped once the params are built.
     */
    private fun prepareHomeConnect(nodeID: String): HomePrep {
        // Sign-in is checked first, so a signed-out device never reads the store.
        if (!signedIn()) {
            return HomePrep.Refused("", "Sign in to connect to a home node.", null, "signed_out")
        }
        val store = homeStore()
            ?: return HomePrep.Refused("", "This device's home nodes could not be read. Try again.", null,
                "no_store")
        val snapshot = try {
            store.snapshot(false)
        } catch (e: Exception) {
            return HomePrep.Refused("", "This device's home nodes could not be read. Try again.", null,
                "store_unreadable:" + e.javaClass.simpleName)
        }
        val node = snapshot.nodes.firstOrNull { it.id == nodeID }
        val ownership = HomeNodeOwnership.of(snapshot, nodeID, snapshot.account)
        if (node == null || !ownership.allowsConnect) {
            // When ownership gives no refusal text, the node is reported as gone from this device.
            return HomePrep.Refused(node?.name ?: "",
                ownership.refusal ?: "This home node is no longer on this device.",
                null, "ownership:" + ownership.name)
        }
        // An empty token is refused the same way as a missing one.
        val token = snapshot.tokens[nodeID]?.takeIf { it.isNotEmpty() }
            ?: return HomePrep.Refused(node.name, HomeOutcome.Local.text, HomeOutcome.Local, "no_token")
        if (node.locked) {
            return HomePrep.Refused(node.name, HomeOutcome.Locked.text, HomeOutcome.Locked, "locked")
        }
        if (!snapshot.hasIdentity) {
            return HomePrep.Refused(node.name,
                "This device has no key for home nodes yet. Add the node again on the Home nodes screen.",
                HomeOutcome.Local, "no_identity")
        }
        val identity = try {
            HomeIdentity.existing(store)
        } catch (e: Exception) {
            return HomePrep.Refused(node.name,
                "This device has no key for home nodes yet. Add the node again on the Home nodes screen.",
                HomeOutcome.Local, "identity:" + e.javaClass.simpleName)
        }
        try {
            return HomePrep.Ready(node.name, HomeResolveParams(store, token, HOME_STUN, identity))
        } catch (e: Exception) {
            return HomePrep.Refused(node.name,
                "This device has no key for home nodes yet. Add the node again on the Home nodes screen.",
                HomeOutcome.Local, "identity_unparsed")
        } finally {
            // Runs whether building the params succeeds or throws, so the identity bytes are
            // zeroed on both paths.
            identity.fill(0)
        }
    }

}
