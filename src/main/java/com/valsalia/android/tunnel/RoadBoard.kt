package com.valsalia.android.tunnel

import com.valsalia.core.logic.RoadChange

/**
 * Passes every road report on to its readers, and keeps the last adopted reading for readers that join later.
 */
class RoadBoard : RoadNotes {
    private val lock = Any()
    private var next = 0
    private val readers = LinkedHashMap<Int, (RoadChange.Note) -> Unit>()
    private var current: RoadChange.Reading? = null

    /** Run [reader] for every report from now, and first for the reading already in hand. */
    override fun add(reader: (RoadChange.Note) -> Unit): Int = synchronized(lock) {
        val id = next
        next += 1
        readers[id] = reader
        val now = current
        // A new reader starts from the reading in hand, sent as a note with no change.
        if (now != null) reader(RoadChange.Note(RoadChange.None, true, true, now, null))
        id
    }

    override fun remove(id: Int) {
        synchronized(lock) { readers.remove(id) }
    }

    fun roadEvent(note: RoadChange.Note) {
        synchronized(lock) {
            // Only adopted notes replace the reading kept for late readers; every note still
            // reaches readers.
            if (note.adopted) current = note.reading
            // A copy, so a reader that calls add or remove on this thread, where the lock is
            // reentrant, does not break the loop.
            for (each in readers.values.toList()) each(note)
        }
    }
}
