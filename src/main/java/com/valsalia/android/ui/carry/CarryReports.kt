package com.valsalia.android.ui.carry

import com.valsalia.android.central.CentralAccess
import com.valsalia.core.client.CentralClient
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.NodeCarryReporter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Builds the production report queue.
 *
 * The gates are read again *with the batch*: the body reads the door again, so a toggle
 * switched while the batch waited still holds the report back.
 */
object CarryReports {
    /**
     * Noted only when the send body finds Sharing or the verified check false at send time, even
     * though canReport passed when the batch was queued.
     */
    const val doorLine = "carry: stays on this device \u2014 Sharing went off while the batch waited for Central's door"
    const val sharingOffLine = "carry: stays on this device \u2014 sharing is off"
    const val verified = true

    /**
     * Everything a carry report waits on to leave — asked again when it *arrives*, not only
     * when it is built.
     *
     * @param sharing the live contributing switch.
     * @param signedIn the live sign-in truth.
     * @param verified whether the result-row contract holds; defaults to true.
     * @param io dispatcher the door check and the scheduled attempts run on.
     */
    fun queue(
        scope: CoroutineScope,
        central: CentralAccess,
        sharing: () -> Boolean,
        signedIn: () -> Boolean,
        note: (String) -> Unit,
        verified: () -> Boolean = { true },
        io: CoroutineDispatcher = Dispatchers.IO,
    ): CarryReportQueue = CarryReportQueue(
        send = { batch ->
            val payload = NodeCarryReporter().payload(batch.units, batch.sweepID, batch.networkType, batch.origin)
            val made: JsonArray? = payload["results"] as? JsonArray?
            // Counted only when every result row is an object.
            val units =
                if (made == null || !made.all { it is JsonObject }) 0L else made.size.toLong()
            val outcome = central.call { client ->
                // The door is read again here, off the caller's thread, so a report that
                // Sharing no longer allows never reaches Central.
                val admitted = withContext(io) { sharing() && verified() }
                // A closed door turns into NotReached inside the Central call, so the queue sees
                // an ordinary outcome and the payload is never handed to the client.
                if (!admitted) {
                    note(doorLine)
                    CentralClient.ReportOutcome.NotReached
                } else {
                    // The payload was built before the door check. Its unit count is 3 for three
                    // object rows, and 0 if any row isn't an object or "results" is missing.
                    client.reportNodeProbes(payload)
                }
            }
            CarryReportQueue.Sent(outcome, units)
        },
        canReport = { sharing() && verified() },
        signedIn = signedIn,
        note = note,
        spawn = { body -> scope.launch(io) { body() } },
    )
}
