package com.valsalia.android.ui.journal

import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.journal.JournalDocument
import com.valsalia.core.logic.ActivityLog
import com.valsalia.core.logic.ActivityLogExport
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything the activity-log screen does apart from drawing: reading the tape,
 * clearing it, sizing the share windows against it, drawing a share document out
 * of it (a share sheet, or the clipboard), and teardown on leave and on signout.
 *
 * @param scope lives in the UI's lifetime.
 * @param port where the tape lives and how it is emptied.
 * @param clock the moment everything is dated against.
 * @param timeZone the zone documents are dated in.
 */
class JournalModel(
    private val scope: CoroutineScope,
    /** The directory exports are written to and swept from. */
    val exportDir: File,
    private val provenance: ActivityLogExport.Provenance,
    private val port: JournalPort = ProcessJournal,
    /** Where reads, writes, and exports run; one thread by default. */
    private val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    private val clock: () -> Instant = { Instant.now() },
    private val timeZone: () -> ZoneId = { ZoneId.systemDefault() },
    /** What a sent log is uploaded to. Null keeps the journal entirely local. */
    central: CentralAccess? = null,
    /** Whether this is a debug build. */
    debugBuild: Boolean = false,
    /** Supplies the gate for reports; defaults to [LogSendModel.debugGate]. */
    sendGate: () -> ((String?) -> Boolean)? = { LogSendModel.debugGate },
) {
    /** Log sending, present only where [central] is given; null means the
     *  journal is purely local. It reads and exports through this model. */
    val sending: LogSendModel? = central?.let {
        // document passes no tape, so a sent log is cut against a fresh read and the current clock,
        // not the share sheet's sizing.
        LogSendModel(
            central = it,
            scope = scope,
            document = { window -> document(window) },
            say = port::say,
            io = io,
            debugBuild = debugBuild,
            gate = sendGate,
            tape = this::entries,
            clock = clock,
        )
    }

    /** The entries last read from the tape. */
    var entries: List<ActivityLog.Entry> by mutableStateOf(emptyList())
        private set

    /** True once a read has landed, or after a clear. */
    var read by mutableStateOf(false)
        private set

    /** Why the last copy did not take ([JournalWords.notCopied]); null when
     *  it did, or nothing has been copied yet. */
    var copyRefused by mutableStateOf<String?>(null)
        private set

    /** Whether the share sheet is open. */
    var sharing by mutableStateOf(false)
        private set

    /** The windows the share sheet sizes against and picks from. */
    val shareWindows = WindowChoice()

    /** Set once a copy has gone through; cleared on open and on a new pick. */
    var copied by mutableStateOf(false)
        private set

    /** Runs the export sweep apart from [scope]. */
    private val sweeps = CoroutineScope(SupervisorJob() + io)

    /** The running tape read, if any. */
    private var reading: Job? = null

    /** Re-reads the tape on [io]. */
    fun refresh() {
        // A newer read cancels the older one, so a stale result cannot overwrite a fresher one.
        reading?.cancel()
        reading = scope.launch {
            val got = withContext(io) { port.entries() }
            entries = got
            read = true
        }
    }

    /** Empties the screen at once and wipes the tape on [io]. */
    fun clear() {
        // A running read is cancelled so it cannot land after the clear and bring the old entries
        // back.
        reading?.cancel()
        entries = emptyList()
        read = true
        // Dated now, before the I/O thread picks the clear up.
        val at = clock()
        scope.launch { withContext(io) { port.clear(at) } }
    }

    /** Opens the share sheet and sizes the windows against a fresh read of the tape. */
    fun openShare() {
        // An older sizing is cancelled before the reset, so its read cannot land in the fresh
        // windows.
        sizing?.cancel()
        shareWindows.reset()
        copied = false
        copyRefused = null
        sharing = true
        sizing = scope.launch {
            // The list and the clock are taken together on io, so the windows are sized, and later
            // cut, against the same moment the list was read.
            val (list, instant) = withContext(io) { port.entries() to clock() }
            shareWindows.read(list, instant)
        }
    }

    /** Takes the sheet down and cancels any sizing still running. */
    fun closeShare() {
        sizing?.cancel()
        sharing = false
    }

    private var sizing: Job? = null

    /** Picks the window to share; a new pick clears [copied]. */
    fun pickShare(window: ActivityLog.Window) {
        shareWindows.pick(window)
        copied = false
    }

    /** Exports the chosen window, puts the file out through [serve] and hands the
     *  result, with the file's name, to [send]. Cuts at the moment the windows were sized. */
    fun <T> share(serve: (File) -> T, send: (T, String) -> Unit) {
        val list = shareWindows.entries ?: return
        // The instant and the pick are captured before launching, so a later pick or reopen does
        // not change what this export holds.
        val instant = shareWindows.at
        val chosen = shareWindows.chosen
        handing = scope.launch {
            val (uri, title) = withContext(io) {
                // An IOException yields no file; the launch then ends without calling send, and
                // nothing is reported.
                val file = try {
                    export(chosen, list, instant)
                } catch (e: IOException) {
                    null
                }
                // serve runs on io, and send runs back on scope.
                file?.let { serve(it) to it.name }
            } ?: return@launch
            send(uri, title)
        }
    }

    /** Puts the chosen window's document on the clipboard through [put]. */
    fun copy(put: (String) -> Unit) {
        val list = shareWindows.entries ?: return
        val instant = shareWindows.at
        val chosen = shareWindows.chosen
        handing = scope.launch {
            val text = withContext(io) { document(chosen, list, instant) }
            // A clipboard that refuses is reported, not thrown.
            val refused = try {
                put(text)
                null
            } catch (failure: RuntimeException) {
                // Names the innermost cause's class rather than the wrapper's.
                val what = generateSequence<Throwable>(failure) { it.cause }.last().javaClass.simpleName
                Log.w(TAG, "log: the clipboard did not take the document ($what)")
                JournalWords.notCopied(what)
            }
            copyRefused = refused
            // copied is true only when put returned without throwing.
            copied = refused == null
        }
    }

    /** The share or copy in flight, if any. */
    private var handing: Job? = null

    /** Resets the screen's state when it is left. */
    fun left() {
        // A share or copy in flight keeps running here; only signedOut cancels it.
        sending?.leave()
        reading?.cancel()
        reading = null
        entries = emptyList()
        // Reset to unread so the next visit waits for its own read.
        read = false
        closeShare()
        shareWindows.reset()
        copied = false
        copyRefused = null
    }

    /** Leaves, cancels any share or copy in flight, and sweeps the export directory. */
    fun signedOut() {
        sending?.signedOut()
        handing?.cancel()
        handing = null
        left()
        // The sweep runs on its own supervisor scope, so cancelling scope after signout does not
        // stop it.
        sweeps.launch { sweep() }
    }

    companion object {
        private const val TAG = "ValsaLiaUI"

        /** This build and device, for the document header. */
        fun provenance(): ActivityLogExport.Provenance =
            ActivityLogExport.Provenance(
                version = "0.16.7",
                build = "26",
                model = Build.MODEL,
                androidRelease = Build.VERSION.RELEASE,
            )
    }

    /** Writes the window's cut of the tape to a file in [exportDir]. */
    @Throws(IOException::class)
    internal fun export(window: ActivityLog.Window, tape: List<ActivityLog.Entry>? = null, cutAt: Instant? = null): File {
        // The clock and zone are read once, so the header, the cut and the written file share one
        // date; cutAt falls back to that same instant.
        val instant = clock()
        val id = timeZone()
        // With no tape given, this reads the port on the calling thread; callers here call it
        // inside io.
        val cut = JournalDocument.cut(
            (tape ?: port.entries()).let { all -> window.cut(all, cutAt ?: instant) },
            header(instant, id),
            window,
            instant,
            id,
        )
        return ActivityLogExport.write(cut.entries, cut.header, cut.window, exportDir, instant, id)
    }

    /** The text version of [export]: cut the same way, produce the text. */
    internal fun document(window: ActivityLog.Window, tape: List<ActivityLog.Entry>? = null, cutAt: Instant? = null): String {
        val instant = clock()
        val id = timeZone()
        return JournalDocument.of(
            (tape ?: port.entries()).let { all -> window.cut(all, cutAt ?: instant) },
            header(instant, id),
            window,
            instant,
            id,
        )
    }

    private fun header(now: Instant, zone: ZoneId) =
        ActivityLogExport.deviceHeader(now, provenance, zone)

    private fun sweep() {
        // Deletes every export, then the directory itself.
        exportDir.listFiles()?.forEach { it.delete() }
        exportDir.delete()
    }

}
