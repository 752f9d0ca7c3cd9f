package com.valsalia.android.ui.recording

import com.valsalia.core.storage.RecordingStore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant

/** The files a recording leaves on disk: the start mark, the journal, and the [RecordingOwner]
 *  breadcrumb. A thin wrapper over [RecordingStore]'s files. */
class StoreRecordingFiles(private val store: RecordingStore) : RecordingFiles {
    override fun markEpoch(): Double? = store.getTrafficRecordingStartedAtEpoch()

    @Throws(IOException::class)
    override fun writeMark(mark: Instant) {
        store.setTrafficRecordingStartedAt(mark)
    }

    @Throws(IOException::class)
    override fun clearMark() {
        store.setTrafficRecordingStartedAt(null)
    }

    override fun deleteJournal() {
        // The result is ignored, so deleting a journal that is not there is not an error.
        store.trafficRecordingJournalFile.delete()
    }

    override fun journalText(): String? =
        try {
            // A missing journal and an unreadable one both read as null.
            store.trafficRecordingJournalFile.takeIf { it.isFile }?.readText()
        } catch (_: IOException) {
            null
        }

    private val ownerFile get() = File(store.container, OWNER_FILE)

    override fun owner(): RecordingOwner? =
        try {
            // A missing or unreadable breadcrumb reads as null, the same as no owner.
            ownerFile.takeIf { it.isFile }?.readText()?.let(RecordingOwner::parse)
        } catch (_: IOException) {
            null
        }

    @Throws(IOException::class)
    override fun writeOwner(owner: RecordingOwner) {
        val directory = store.container
        // Checks isDirectory again after a failed mkdirs, because the directory may have appeared
        // in between, and that is not a failure.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("no directory for the recording's owner")
        }
        // Write a sibling and move it over: a kill mid-write strands a temporary, never a torn `owner`.
        val temporary = File(directory, "$OWNER_FILE.tmp")
        temporary.writeText(owner.text())
        // ATOMIC_MOVE throws, not copies, where the file system cannot rename atomically, so a
        // reader never sees a half-moved owner.
        Files.move(
            temporary.toPath(), ownerFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }

    override fun clearOwner() {
        ownerFile.delete()
    }

    companion object {
        /** The breadcrumb naming who owns the recording on disk. */
        const val OWNER_FILE = "owner"
    }
}
