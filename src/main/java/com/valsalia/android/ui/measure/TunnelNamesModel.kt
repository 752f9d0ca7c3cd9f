package com.valsalia.android.ui.measure

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.TunnelFailure
import com.valsalia.core.config.RussianRouting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The names watch: for the current session, checks whether a name resolves through the tunnel.
 * The desk is asked for its session, and if it is the screen's session, [NAME] is looked up
 * through the tunnel.
 *
 * Only the resolver's own failure damns: a name failure does, and a timeout does only when there
 * is proof that the tunnel carries by address ([carries]). While names are dead, the lookup is
 * repeated every [RECHECK_MS].
 */
class TunnelNamesModel(
    private val line: TunnelMeasureLine,
    private val scope: CoroutineScope,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
) {
    /** A name inside the tunnel is broken as far as the asker can see. */
    var dead by mutableStateOf(false)
        private set

    private var session: TunnelSession? = null

    /** The session we already asked about — one asking per session. */
    private var checkedFor: String? = null
    private var job: Job? = null

    /** True while [watch] runs; only then are checks started. */
    var active by mutableStateOf(false)
        private set

    suspend fun watch() {
        active = true
        try {
            kick()
            awaitCancellation()
        } finally {
            active = false
            // checkedFor survives here, so a later watch() does not ask again about a session that
            // was already settled, unless names were dead.
            job?.cancel()
            job = null
        }
    }

    /** The session changed (or is gone). A new state is a fresh chance for the tunnel's resolver. */
    fun noteSession(up: TunnelSession?) {
        // Same key (including null to null) keeps the current state, so a repeated report neither
        // clears the banner nor restarts the check.
        if (up?.key == session?.key) return
        session = up
        checkedFor = null
        job?.cancel()
        job = null
        if (dead) log("names: the session moved — the banner comes down")
        dead = false
        if (up != null && active) kick()
    }

    fun signedOut() = noteSession(null)

    private fun kick() {
        val up = session ?: return
        // A checked session is skipped unless names were dead. A session with notMeasured set is
        // never asked about.
        if (up.notMeasured != null || (checkedFor == up.key && !dead)) return
        // Only one check runs at a time; a kick while one is running does nothing.
        if (job?.isActive == true) return
        job = scope.launch { check(up) }
    }

    private suspend fun check(up: TunnelSession) {
        while (true) {
            val measured = when (val answer = line.session()) {
                is MeasureAnswer.Refused -> { log("names: not asked — ${answer.why.name}"); return }
                is MeasureAnswer.Measured -> answer
            }
            val facts = measured.result
            if (facts.refusal != null) {
                log("names: not asked — the session is not measured through (${facts.refusal?.name})")
                // Marked checked so later kicks do not keep asking about a session that cannot be
                // measured through.
                checkedFor = up.key
                return
            }
            // The asking only makes sense for the session we are standing next to.
            if (facts.road != up.road) { log("names: not asked — the desk's session is not the screen's"); return }
            val attempt = measured.session
            val name = line.lookup(NAME, attempt)
            // The lookup suspends, so the session may have moved meanwhile; a stale answer must
            // not set the banner or mark the new session checked.
            if (session?.key != up.key) return
            val deadAgain = name is MeasureAnswer.Measured && !name.result.resolved &&
                when (name.result.failure) {
                    TunnelFailure.NameFailure -> true
                    // A timeout alone may be the tunnel not carrying at all, so it counts only
                    // with proof that traffic by address gets through.
                    TunnelFailure.Timeout -> carries(up, attempt)
                    else -> false
                }
            // Checked again because carries() can suspend as well.
            if (session?.key != up.key) return
            when {
                name is MeasureAnswer.Measured && name.result.resolved -> {
                    log(if (dead) "names: a name resolves through the tunnel again — the banner comes down"
                        else "names: a name resolved through the tunnel too")
                    dead = false
                    checkedFor = up.key
                    return
                }
                name is MeasureAnswer.Measured && deadAgain -> {
                    dead = true
                    log("names: the tunnel's resolver did not resolve a name (${name.result.failure?.word}) — names may be broken on this node; asking again in 15 s")
                }
                name is MeasureAnswer.Measured -> {
                    // The lookup failed for a reason other than the resolver's own: no banner.
                    log("names: no answer of the resolver's own (${name.result.failure?.word}) — not the resolver's failure, no banner")
                    dead = false
                    checkedFor = up.key
                    return
                }
                else -> {
                    // The lookup was refused.
                    log("names: not asked — ${(name as MeasureAnswer.Refused).why.name}")
                    return
                }
            }
            // Reached only on the dead path. Resolved, non-resolver failure and refusal all
            // return, so the loop repeats only while names stay dead.
            pause(RECHECK_MS)
        }
    }

    /** Is there proof that the tunnel CARRIES by address, so a timeout on the line damns the name? */
    private suspend fun carries(up: TunnelSession, attempted: Long): Boolean {
        // The witness rides OUTSIDE the tunnel in the only-ru mode, so a timeout tells nothing there.
        if (up.routing == RussianRouting.OnlyRussia) {
            log("names: the witness rides outside the tunnel in this mode — a timeout proves nothing about the resolver")
            return false
        }
        // A carrying witness within CARRY_WINDOW_MS of the attempt is proof enough.
        if (line.carriedWithin(attempted, CARRY_WINDOW_MS)) return true
        val by = line.witness(attempted)
        if (!by.carries) log("names: no proof that the tunnel carries by address (the witness: ${TunnelMeasureLine.kindOf(by)})")
        return by.carries
    }

    companion object {
        // the name looked up through the tunnel; the `valsalia.lookup.name` setting names one on this machine
        val NAME: String get() = System.getProperty("valsalia.lookup.name") ?: "captive.apple.com"
        const val CARRY_WINDOW_MS = 30_000L // how recent a carrying witness must be to count
        const val RECHECK_MS = 15_000L // pause before asking again while names are dead
        private const val TAG = "ValsaLiaUI"
    }
}
