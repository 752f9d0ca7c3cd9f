/*
 * Guards a stream by polling NodeCarryEngine.silence each tick until it is cancelled or finds
 * silence, returning null on silence so the race treats the stream as cut.
 */
package com.valsalia.core.engines

import com.valsalia.core.ChildTask
import com.valsalia.core.engines.NodeCarryEngine.FirstByte
import com.valsalia.core.engines.NodeCarryEngine.Flag
import com.valsalia.core.engines.NodeCarryEngine.Silence
import com.valsalia.core.sleepUnlessCancelled
import com.valsalia.core.taskIsCancelled
import kotlin.time.Duration
import kotlin.time.TimeMark

internal suspend fun racedSilence(
    tick: Duration,
    first: FirstByte,
    began: TimeMark,
    engine: NodeCarryEngine,
    stalled: Flag,
    task: ChildTask<StreamVerdict>,
): StreamVerdict? {
    // The first check waits one tick, so silence is never judged at the very start.
    if (!taskIsCancelled()) sleepUnlessCancelled(tick)
    while (!taskIsCancelled()) {
        when (NodeCarryEngine.silence(first, began, engine.firstByteGate, engine.idleGate)) {
            Silence.None -> if (taskIsCancelled()) break else sleepUnlessCancelled(tick)
            // Only a stall raises stalled; a missing first byte leaves it unset.
            Silence.NoFirstByte -> return null
            Silence.Stalled -> { stalled.raise(); return null }
        }
    }
    // Once cancelled, answer with the stream's own result only if a first byte arrived.
    if (first.value == null) return null
    return task.value()
}
