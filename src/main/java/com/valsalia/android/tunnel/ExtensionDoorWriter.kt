package com.valsalia.android.tunnel

import com.valsalia.core.models.ExtensionDoorNote

/** The door note's write side; `clear` is its erase side. Both report success as a Boolean. */
interface ExtensionDoorWriter {
    /**
     * False means the note may still be on disk.
     */
    fun clear(): Boolean
    fun write(note: ExtensionDoorNote): Boolean
}
