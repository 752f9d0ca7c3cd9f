package com.valsalia.android.tunnel

import com.valsalia.core.logic.RoadChange

/**
 * Road news for readers: [add] returns an id that [remove] takes back.
 */
interface RoadNotes {
    /**
     * In RoadBoard the reader may run before add returns; ids are never reused.
     */
    fun add(reader: (RoadChange.Note) -> Unit): Int
    fun remove(id: Int)
}
