package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult

object NodeCarryVerdict {

    /**
     * rawValue is the text tapeWord shows, so NotRecognised reads "refuses us" rather than its
     * case name.
     */
    enum class Word(val rawValue: String) {
        Carries("carries"),
        NotRecognised("refuses us"),
        Silent("silent"),
        Measuring("measuring"),
        NotMeasured("not measured"),
        NoWayIn("no way in"),
        Connected("connected")
    }

    fun word(row: NodeCarryRow): Word {
        if (row.isActive) return Word.Connected
        // One carried road outranks everything below it, including a failed reality auth.
        if (roads(row).any { it.answer == RoadAnswer.Carried }) return Word.Carries
        // Reality auth failed with the "camo" word: the node did not recognise us.
        if (row.steps[NodeCarryStep.RealityAuth]?.state == NodeCarryState.Failed &&
            row.steps[NodeCarryStep.RealityAuth]?.word == "camo"
        ) { return Word.NotRecognised }
        // Results still arriving outrank a rule: a failing first step must NOT
        // call the node dead while the ladder behind it is still running.
        if (row.steps.values.any { !it.isSettled }) return Word.Measuring
        // Any ok road step has already returned Carries, so this ok step sits outside the five
        // roads. The node answered, but no road carried it.
        if (row.steps.values.any { it.state == NodeCarryState.Ok }) {
            return if (everyWayInWasAsked(row)) Word.NoWayIn else Word.NotMeasured
        }
        // Steps present but none of them landed a definite ok or failure.
        if (row.steps.values.none {
                it.state == NodeCarryState.Ok || it.state == NodeCarryState.Failed
            } && row.steps.isNotEmpty()
        ) { return Word.NotMeasured }
        // Nothing connected and every way in was answered.
        if (everyWayInWasAsked(row)) return Word.Silent
        // A way in is still unanswered: don't call the node silent yet.
        return Word.NotMeasured
    }

    // True when no road is still waiting for an answer.
    internal fun everyWayInWasAsked(row: NodeCarryRow): Boolean =
        roads(row).none { it.answer == RoadAnswer.Outstanding }

    data class Road(val name: String, val answer: RoadAnswer)

    enum class RoadAnswer {
        /** Any step ok. */
        Carried,
        /** No ok, but a failure or an unreached conclusion. */
        Refused,
        /** No step to read, or only disabled ones. */
        Unasked,
        /** Asked, but the answer is still open. */
        Outstanding
    }

    /**
     * This order fixes the order of names in tapeWord, e.g. "carries (VLESS, WS)" when both of
     * those carried.
     */
    internal fun roads(row: NodeCarryRow): List<Road> = listOf(
        Road("AWG", answer(row.steps[NodeCarryStep.AwgTCP])),
        Road("VLESS", answer(row.steps[NodeCarryStep.VlessCarry])),
        Road("XHTTP", answer(row.steps[NodeCarryStep.XhttpCarry])),
        Road("WS", answer(row.steps[NodeCarryStep.WsCarry])),
        Road("APIGW", answer(row.steps[NodeCarryStep.ApigwCarry]))
    )

    /** The names of the roads that carried us. */
    fun roadsThatCarried(row: NodeCarryRow): List<String> =
        roads(row).filter { it.answer == RoadAnswer.Carried }.map { it.name }

    /** The row's state word, with the roads that carried it appended where there are any. */
    fun tapeWord(row: NodeCarryRow): String {
        val carried = roadsThatCarried(row)
        val rawValue = word(row).rawValue
        if (carried.isEmpty()) return rawValue
        // With VLESS and WS carried and no active connection, this gives "carries (VLESS, WS)".
        return rawValue + " (" + carried.joinToString(", ") + ")"
    }

    /**
     * Null results are dropped, and with none left the road is Unasked. Precedence is ok, then
     * failure or unreached conclusion, then open steps.
     */
    internal fun answer(vararg results: NodeCarryStepResult?): RoadAnswer {
        val present = results.filterNotNull()
        if (present.any { it.state == NodeCarryState.Ok }) return RoadAnswer.Carried
        // A failure, or a step that concluded without being reached, is a refusal.
        if (present.any { it.state == NodeCarryState.Failed || it.isUnreachedConclusion }) {
            return RoadAnswer.Refused
        }
        // Any step still open leaves the road outstanding; disabled steps do not.
        if (present.any { isOutstanding(it) }) return RoadAnswer.Outstanding
        return RoadAnswer.Unasked
    }

    /**
     * With no else branch, a new NodeCarryState will not compile until it is placed on one side.
     */
    private fun isOutstanding(result: NodeCarryStepResult): Boolean = when (result.state) {
        NodeCarryState.Pending,
        NodeCarryState.Running,
        NodeCarryState.Skipped,
        NodeCarryState.Ours,
        NodeCarryState.NotMeasured -> true
        NodeCarryState.Ok,
        NodeCarryState.Failed,
        NodeCarryState.Disabled -> false
    }
}
