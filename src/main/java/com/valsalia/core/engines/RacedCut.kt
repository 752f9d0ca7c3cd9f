/*
 * Races the stream task against a silence guard in one group, keeps the first answer, cancels the
 * loser, and returns it with the cut and stalled flags.
 */
package com.valsalia.core.engines

import com.valsalia.core.ChildTask
import com.valsalia.core.TaskGroup
import com.valsalia.core.engines.NodeCarryEngine.Cut
import com.valsalia.core.engines.NodeCarryEngine.FirstByte
import com.valsalia.core.engines.NodeCarryEngine.Flag
import kotlin.time.Duration
import kotlin.time.TimeMark

/** Body vs guard: first to answer wins; the loser is cancelled. */
internal suspend fun TaskGroup<StreamVerdict?>.racedCut(
    tick: Duration,
    first: FirstByte,
    began: TimeMark,
    engine: NodeCarryEngine,
    cut: Flag,
    stalled: Flag,
    task: ChildTask<StreamVerdict>,
): Cut<StreamVerdict?> {
    val stream = task
    addTask<StreamVerdict?> { racedTaskValue(stream) }
    addTask<StreamVerdict?> { racedSilence(tick, first, began, engine, stalled, stream) }
    // Any finish other than Answered gives a null verdict.
    val verdict = (next() as? TaskGroup.Finished.Answered)?.value
    cancelAll()
    // A null verdict always reports cut.
    return Cut(verdict, verdict == null || cut.value, stalled.value)
}
