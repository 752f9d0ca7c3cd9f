package com.valsalia.core.engines

import com.valsalia.core.TaskGroup
import com.valsalia.core.withTaskGroup

/**
 * Maps `items` over `work` with at most `width` calls in flight (at least one). Results come back in
 * the order the calls finish, and only calls that answered contribute one.
 *
 * Every finished call, answered or not, frees its slot for the next item.
 */
object BoundedFanOut {

    suspend fun <T, R> map(items: List<T>, width: Int, work: suspend (T) -> R): List<R> {
        if (items.isEmpty()) return emptyList()
        // A width of zero or below still runs one call at a time.
        val limit = maxOf(1, width)
        return withTaskGroup { group: TaskGroup<R> ->
            val out = ArrayList<R>(items.size)
            var next = 0
            // With 5 items and width 2, items 0 and 1 start here; each finish then starts the
            // next.
            for (i in 0 until minOf(limit, items.size)) {
                val item = items[i]
                if (!group.addTaskUnlessCancelled { work(item) }) break
                next = i + 1
            }
            while (true) {
                when (val finished = group.next()) {
                    null -> break
                    is TaskGroup.Finished.Answered -> out.add(finished.value)
                    else -> Unit
                }
                if (next >= items.size) continue
                val item = items[next]
                // A refused add leaves next unchanged, so the same item is offered again after the
                // next finish.
                if (group.addTaskUnlessCancelled { work(item) }) next++
            }
            out
        }
    }
}
