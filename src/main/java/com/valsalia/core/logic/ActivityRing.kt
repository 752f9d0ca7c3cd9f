package com.valsalia.core.logic

import java.time.Instant
import kotlin.collections.ArrayDeque

/**
 * A bounded list of encoded activity lines, with the dedup state that folds a run of
 * look-alike events into a single line.
 */
class ActivityRing(capacity: Int = 600) {
    /**
     * The capacity is clamped to at least 1, so each append keeps at least its own line.
     */
    private val capacity: Int = maxOf(1, capacity)
    private val ring = ArrayDeque<String>()

    private var lastText: String? = null
    private var lastAt: Instant = ActivityLog.distantPast
    private var lastRepeats: Int = 0

    /** The encoded lines, oldest first. */
    val lines: List<String> get() = ring.toList()

    /** Replace the contents with already encoded lines, keeping at most the newest [capacity]. */
    fun seed(encoded: List<String>) {
        ring.clear()
        ring.addAll(encoded)
        while (ring.size > capacity) ring.removeFirst()
        // The dedup state is cleared so the next append starts a new line instead of rewriting a
        // seeded one.
        lastText = null
        lastRepeats = 0
    }

    /**
     * This always returns true, both when it folds and when it adds a line.
     */
    fun append(text: String, at: Instant = Instant.now()): Boolean {
        // A repeat of the last event bumps the count on its line instead of adding a new one.
        if (ActivityLog.continuesRun(lastText, lastAt, text, at) && ring.isNotEmpty()) {
            lastRepeats += 1
            // The run keeps its first timestamp. Only the count changes, so a third repeat
            // rewrites the line with count 3.
            ring[ring.size - 1] = ActivityLog.encode(lastAt, lastRepeats, text)
            return true
        }
        lastText = text
        lastAt = at
        lastRepeats = 1
        ring.addLast(ActivityLog.encode(at, 1, text))
        while (ring.size > capacity) ring.removeFirst()
        return true
    }
}
