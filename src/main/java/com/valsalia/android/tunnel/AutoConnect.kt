package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.store.LastRequest
import com.valsalia.core.models.Server

/**
 * The auto-connect decisions, kept as plain functions so they can be tested without the
 * platform: whether a start connects, what it connects to, and what follows a tunnel's end.
 */
object AutoConnect {

    /**
     * What an auto-connect decides. [connects] is the question the caller asks; every other
     * value names the reason no tunnel is started.
     */
    enum class Verdict(val word: String) {
        Connect("connecting to the chosen server"),
        Off("the switch is off"),
        SignedOut("nobody is signed in"),
        NoDisclosure("the data disclosure is not accepted"),
        KnownRevoke("this device's revoke is known"),
        HeldUntilAPress("the access was closed: held until a press"),
        AlreadyUp("a tunnel is up or on its way"),
        NoServer("no server is chosen"),
        NoVpnConsent("the VPN permission is not granted"),

        /** Not returned by [decide]. */
        NotABoot("the app was force-stopped: this BOOT_COMPLETED ends a stop, not a boot"),
        ;

        /** True only for [Connect]. */
        val connects: Boolean get() = this == Connect
    }

    /**
     * The auto-connect decision: the checks run in order, and [vpnConsent] is only asked
     * once every other check has passed.
     */
    fun decide(
        enabled: Boolean,
        signedIn: Boolean,
        disclosureAccepted: Boolean,
        knownRevoke: Boolean,
        held: Boolean,
        serverChosen: Boolean,
        tunnelLive: Boolean,
        vpnConsent: () -> Boolean,
    ): Verdict = when {
        // The order sets which reason is reported when several apply: a switched-off start reports
        // Off even when nobody is signed in.
        !enabled -> Verdict.Off
        !signedIn -> Verdict.SignedOut
        !disclosureAccepted -> Verdict.NoDisclosure
        // A known revoke is reported ahead of a hold.
        knownRevoke -> Verdict.KnownRevoke
        held -> Verdict.HeldUntilAPress
        // A live tunnel is reported before a missing server, so AlreadyUp wins even when no server
        // is chosen.
        tunnelLive -> Verdict.AlreadyUp
        !serverChosen -> Verdict.NoServer
        !vpnConsent() -> Verdict.NoVpnConsent
        else -> Verdict.Connect
    }

    /** Where an auto-connect starts. */
    sealed interface Start {
        /** The chosen home node, by its id. */
        data class Home(val id: String) : Start

        /** The chosen fleet server. */
        data class Node(val server: Server) : Start

        /** A walk over [country], or the AI walk when it is null. */
        data class Walk(val country: String?) : Start {
            /** The walk in words. */
            val word: String
                get() = country?.let { "the walk over $it" } ?: "the AI walk"
        }
    }

    /**
     * The selected server, when it is in the cached list, dialable with the chosen transport
     * and admitted under the routing setting; null otherwise.
     */
    fun chosenServer(store: DeviceStore): Server? {
        val id = store.selectedServerID ?: return null
        val transportChoice = store.transportChoice
        val russianRouting = store.russianRouting
        // A matching id alone is not enough: the entry must also be dialable with the current
        // transport choice.
        val node = store.cachedServers.find { it.id == id && Roads.dialable(it, transportChoice) }
        // Admission is checked only on the first dialable match, so a refused match yields null.
        return node?.takeIf { Roads.admits(it, russianRouting) }
    }

    /**
     * The selected home node's id, when that node is known, unlocked and has a stored token.
     * A store that cannot be read chooses none.
     */
    fun chosenHome(home: HomeNodeStore?): String? {
        home ?: return null
        // Any exception from the snapshot is logged and turns into no home node, so a start can
        // still fall back to a fleet server.
        val snapshot = try {
            home.snapshot(false)
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "the home store could not be read for the chosen home node " +
                "(${e.javaClass.simpleName}); none chosen")
            return null
        }
        val chosen = snapshot.selected ?: return null
        // A selected id that is missing from the node list counts as no choice.
        val node = snapshot.nodes.firstOrNull { it.id == chosen } ?: return null
        // An empty token is treated the same as a missing one.
        return chosen.takeIf { !node.locked && !snapshot.tokens[it].isNullOrEmpty() }
    }

    /** The start for an auto-connect, from the stores. */
    fun chosenStart(store: DeviceStore, home: HomeNodeStore?): Start? =
        pick(home = { chosenHome(home) }, lastRequest = { store.lastRequest }, server = { chosenServer(store) })

    /**
     * A chosen home node wins; otherwise the last request decides: an AI or country request
     * walks, a manual one (or none) takes the chosen server, if any. Each source is only read
     * when it is needed.
     */
    internal fun pick(
        home: () -> String?,
        lastRequest: () -> LastRequest?,
        server: () -> Server?,
    ): Start? {
        // When a home node is chosen, the last request and the server are never read.
        home()?.let { return Start.Home(it) }
        // An unreadable last request is treated like a manual one or none, so the chosen server is
        // used.
        val request = try {
            lastRequest()
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel",
                "the last request could not be read (${e.javaClass.simpleName}); the node chosen, as before")
            null
        }
        return when (request) {
            is LastRequest.AI -> Start.Walk(null)
            is LastRequest.Country -> Start.Walk(request.walkCountry)
            is LastRequest.Manual, null -> server()?.let { Start.Node(it) }
        }
    }

    /**
     * What follows a tunnel's end. A known end kind decides by itself and an unknown one does
     * nothing; without an end kind, the error text and the network decide.
     */
    fun afterEnd(error: TunnelState.Error, networkPresent: Boolean): AfterEnd =
        when (error.endKind) {
            "refused" -> AfterEnd.Hold
            "gaveUp" -> AfterEnd.Rearm
            "walkedOut" -> AfterEnd.Hold
            "failed" -> AfterEnd.Hold
            "networkUnknown" -> AfterEnd.Rearm
            // The two texts must match exactly; any other wording falls through to the network
            // check.
            null -> when {
                error.text == "The tunnel could not start while the app is in the background." -> AfterEnd.Nothing
                error.text == "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again." ->
                    AfterEnd.Hold
                // An end while a network is present holds; an end with no network rearms.
                networkPresent -> AfterEnd.Hold
                else -> AfterEnd.Rearm
            }
            else -> AfterEnd.Nothing
        }

    enum class AfterEnd { Rearm, Hold, Nothing }

    /** Whether the tunnel is held now: by the error's own flag, or else by the store. */
    fun heldNow(state: TunnelState, storeHeld: () -> Boolean): Boolean =
        (state as? TunnelState.Error)?.held == true || storeHeld()
}
