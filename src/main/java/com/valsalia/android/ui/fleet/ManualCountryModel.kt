/*
 * Holds the manual choice between dialing by country and dialing by server, as Compose state the
 * UI reads, and stores each change through ManualChoice off the main thread. attach sets the host
 * and then loads the stored choice. dialsByCountry and switchShown stay false while no host is
 * set. Every local edit bumps changes and writesInFlight, and a sign-out bumps epoch, so a store
 * read or write that finishes late cannot undo newer state. The flags, caption and orb text all
 * come from ai's fleet inputs, the carry reading and the host's servers.
 */
package com.valsalia.android.ui.fleet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsalia.android.journal.Journal
import com.valsalia.android.ui.ConnectStep
import com.valsalia.android.ui.carry.CarryReading
import com.valsalia.android.ui.dashboard.AiHost
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.FleetTable
import com.valsalia.core.logic.ManualCountries
import com.valsalia.core.logic.NodeCarrySummary
import com.valsalia.core.logic.NodePickerLists
import com.valsalia.core.models.Server

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManualCountryModel(
    private val ai: AiModeModel,
    private val choice: ManualChoice,
    private val carry: () -> CarryReading?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
) {
    private var host: AiHost? = null
    var byCountry by mutableStateOf(false)
        private set
    var country: String? by mutableStateOf(null)
        private set
    var editing by mutableStateOf(false)
        private set
    var writesInFlight by mutableIntStateOf(0)
        private set

    // Goes up on each sign-out; a coroutine keeps the value it started with and drops its effect
    // if the value has moved on.
    private var epoch = 0

    // Goes up on each local edit and on sign-out, so a pending store read can tell it would
    // overwrite something newer.
    private var changes = 0

    fun attach(host: AiHost) {
        this.host = host
        readTheStore()
    }

    fun fleetCountries(listed: List<Server>): List<FaceCountry> =
        ai.fleetFaceCountries(NodePickerLists.split(listed).fleet)

    val faceOn: Boolean get() = ai.pillShown && !ai.faceOn

    val dialsByCountry: Boolean
        get() = host?.russianRouting?.let { it != RussianRouting.OnlyRussia && faceOn && byCountry } ?: false

    fun switchShown(fleet: List<FaceCountry>): Boolean =
        host?.russianRouting?.let { it != RussianRouting.OnlyRussia && faceOn && fleet.isNotEmpty() } ?: false

    fun chooseByCountry(on: Boolean) {
        if (!faceOn) return
        // Returning early when nothing changed avoids a useless store write and keeps the press
        // untouched.
        if (byCountry == on) return
        ai.callOffThePress()
        byCountry = on
        log("manual: ${if (on) "country" else "server"} chosen on the switch")
        this@ManualCountryModel.keep { it.byCountry = on }
    }

    val dialable: Set<String>
        get() {
            val inputs = ai.fleetTableInputs() ?: return emptySet()
            // Recomputes only when the inputs differ by equality from the last ones seen; null
            // inputs return empty without clearing the cache.
            if (inputs != dialableOver) {
                dialableCounted = FleetTable.countries(inputs)
                dialableOver = inputs
            }
            return dialableCounted
        }

    data class Flag(val country: FaceCountry, val open: Boolean, val selected: Boolean)

    fun flags(fleet: List<FaceCountry>): List<Flag> {
        val open = dialable
        val orb = country
        /**
         * Order follows ticked; ticked codes missing from fleet are dropped, so ticked [DE, FR]
         * with fleet holding only DE yields one flag.
         */
        return ManualCountries.ticked(ai.countries, fleet.map { it.code })
            .mapNotNull { code -> fleet.firstOrNull { it.code == code } }
            .map { Flag(it, it.code in open, selected = it.code == orb) }
    }

    fun caption(flags: List<Flag>): String =
        if (flags.any { it.open }) FleetTable.flagsCaption(ai.transport) else noneDialable

    val noneDialable: String
        get() {
            // The checks run in a fixed order and the first match wins: still finding, withheld
            // sweep, held reason, pinned protocol, then routing.
            ai.stillFinding()?.let { return it }
            val reading = carry()
            reading?.nodeCarrySweep?.let(NodeCarrySummary::withheldReason)
                ?.let { return ManualWords.notMeasured(it) }
            reading?.nodeCarryHeld
                ?.takeIf {
                    // Only this exact held text is shown as not measured; any other held text
                    // falls through to the generic messages.
                    it == "No answer to /api/whoami from any address, so which network this is stays unknown and the fleet was not measured \u2014 nothing to file the result under"
                }
                ?.let { return ManualWords.notMeasured(it) }
            val transport = ai.transport
            return if (transport.pinnedProtocol != null) FleetTable.noNodeFace(null, transport)
            else if (host?.russianRouting == RussianRouting.OnlyRussia)
                "No Russian node is reachable from here. Refresh to measure again."
            else "No node has proven a way in from this network yet. Refresh to measure again."
        }

    fun tap(code: String): ConnectStep {
        if (!dialsByCountry) return ConnectStep.None
        // Upper-casing makes "de" and "DE" store and compare as the same choice.
        val cc = code.uppercase()
        choose(cc)
        return ai.connectCountry(cc)
    }

    val orbTarget: String?
        get() {
            if (!dialsByCountry) return null
            val cc = country ?: return null
            return ManualWords.fastestNodeIn(
                host?.servers?.firstOrNull { it.countryCode?.uppercase() == cc }?.country ?: cc
            )
        }

    fun orbPress(node: () -> ConnectStep): ConnectStep {
        if (!dialsByCountry) return node()
        val cc = country ?: return ConnectStep.None
        // pressWalk gets a check so the walk can see whether the country choice still stands while
        // it runs.
        return ai.pressWalk(cc, "connect pressed") { dialsByCountry && country == cc }
    }

    fun openEdit() {
        if (!dialsByCountry) return
        editing = true
    }

    fun sheetStands(fleet: List<FaceCountry>): Boolean = editing && dialsByCountry && switchShown(fleet)

    fun toggle(code: String, fleet: List<FaceCountry>) {
        if (!editing) return
        ai.toggle(code, fleet.map { it.code })
    }

    fun closeEdit(fleet: List<FaceCountry>) {
        editing = false
        val cc = country ?: return
        // Unticking the chosen country while editing also clears the choice and stores null.
        if (cc !in ManualCountries.ticked(ai.countries, fleet.map { it.code })) {
            log("manual: $cc taken off the face — chosen no more")
            choose(null)
        }
    }

    fun onSignedOut() {
        epoch++
        changes++
        writesInFlight = 0
        byCountry = false
        country = null
        editing = false
    }

    private fun choose(code: String?) {
        // Same code means no state change and no store write.
        if (country == code) return
        country = code
        keep { it.country = code }
    }

    private fun keep(change: (ManualChoice) -> Unit) {
        val asked = epoch
        changes++
        writesInFlight += 1
        scope.launch {
            try {
                withContext(io) { change(choice) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is only logged; the in-memory choice keeps the new value even though
                // the store did not.
                log("manual: the choice was not kept (${e.javaClass.simpleName})")
            } finally {
                // A sign-out since the launch has already reset the count.
                if (asked == epoch) writesInFlight -= 1
            }
        }
    }

    private fun readTheStore() {
        val asked = epoch
        val seen = changes
        scope.launch {
            try {
                val read = withContext(io) { choice.byCountry to choice.country }
                // Only apply the stored choice if nothing changed it meanwhile.
                if (asked == epoch && seen == changes) {
                    byCountry = read.first
                    country = read.second
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("manual: the choice did not read (${e.javaClass.simpleName})")
            }
        }
    }

    // Cache for dialable: the inputs last counted and the set they gave.
    private var dialableOver: FleetTable.Inputs? = null
    private var dialableCounted: Set<String> = emptySet()

    private companion object {
        const val TAG = "ValsaLiaUI"
    }
}
