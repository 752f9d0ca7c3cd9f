/*
 * Watches a task, waking each tick to ask NodeCarryEngine.silence whether traffic is overdue, and
 * cancelling the task once it is.
 */
package com.valsalia.core.engines

import com.valsalia.core.ChildTask
import com.valsalia.core.engines.NodeCarryEngine.FirstByte
import com.valsalia.core.engines.NodeCarryEngine.Flag
import com.valsalia.core.engines.NodeCarryEngine.Silence
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Polls every tick; on silence raises the flags and cancels the task. */
internal suspend fun CoroutineScope.cuttingIfSilentGate(
    tick: Duration, first: FirstByte, began: TimeMark, engine: NodeCarryEngine,
    cut: Flag, stalled: Flag, task: ChildTask<Nothing?>,
) {
    while (isActive) {
        delay(tick)
        // The gates are reread from the engine on every pass.
        when (NodeCarryEngine.silence(first, began, engine.firstByteGate, engine.idleGate)) {
            Silence.None -> Unit
            // A missing first byte raises only cut, while a stall also raises stalled. Returning
            // right after cancel stops the polling.
            Silence.NoFirstByte -> { cut.raise(); task.cancel(); return }
            Silence.Stalled -> { stalled.raise(); cut.raise(); task.cancel(); return }
        }
    }
}
