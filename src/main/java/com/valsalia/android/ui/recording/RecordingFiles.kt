package com.valsalia.android.ui.recording

import java.io.IOException
import java.time.Instant

/**
 * The recording's files: the ownership record, the start mark and the
 * tunnel's journal.
 */
interface RecordingFiles {
    fun owner(): RecordingOwner?

    @Throws(IOException::class)
    fun writeOwner(owner: RecordingOwner)

    fun clearOwner()

    fun markEpoch(): Double?

    @Throws(IOException::class)
    fun writeMark(mark: Instant)

    /**
     * Clearing the mark can throw IOException, while clearOwner declares none.
     */
    @Throws(IOException::class)
    fun clearMark()

    /** The journal's text; null when there is none. */
    fun journalText(): String?

    fun deleteJournal()
}
