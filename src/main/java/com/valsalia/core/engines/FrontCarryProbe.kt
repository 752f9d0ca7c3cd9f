package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult

/** The front carry: a ranged fetch of Central's front through a node's front port, read as the FrontCarry step. */
object FrontCarryProbe {
    /** What a ranged fetch came back with: the status (null when no answer came), the body bytes, the milliseconds. */
    data class Fetched(val code: Int?, val received: Long, val ms: Long)

    /** The step a fetch of [wanted] bytes reads as; a null fetch had no network to go by. */
    fun result(fetched: Fetched?, wanted: Long): NodeCarryStepResult {
        if (fetched == null) return NodeCarryStepResult.noRoad
        val code = fetched.code
            ?: return NodeCarryStepResult.failed("no answer", fetched.received, wanted, fetched.ms, "the front did not answer")
        if (code !in 200..299) {
            return NodeCarryStepResult.failed("http $code", fetched.received, wanted, fetched.ms, "the front answered $code")
        }
        if (fetched.received < wanted) {
            return NodeCarryStepResult.failed(
                NodeCarryEngine.shortWord(fetched.received), fetched.received, wanted, fetched.ms,
                "the front sent ${fetched.received} of $wanted bytes",
            )
        }
        val kbps = if (fetched.ms > 0) fetched.received * 8 / fetched.ms else null
        return NodeCarryStepResult.ok(fetched.ms, fetched.received, wanted, kbps)
    }
}
