package com.valsalia.android.journal

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.valsalia.core.logic.ActivityLog
import com.valsalia.gocore.GoRuntimeFence
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Routes one process's lines to logcat and, when the process has a tape of its own, to that tape.
 *
 * The app's process writes its tape on a single writer thread; the tunnel's process writes in place.
 */
object Journal {
    const val DIRECTORY = "activity"
    private const val TAG = "ValsaLiaJournal"

    /** How long sayOffThread waits for its reading before saying the unread text instead. */
    private const val READ_LIMIT_MS = 500L

    /** How long a caller waits on the app's writer thread. */
    private const val WRITE_WAIT_MS = 2_000L

    /** Counts sign-out erases; a write is dropped when the count moved since its line was said. */
    @Volatile
    private var erasures = 0L

    @Volatile
    private var installed: Installed? = null

    /** Lines whose logcat output still waits on the writer thread; guarded by [inTurn]. */
    private var logcatWaiting = 0

    /**
     * A single thread, so lines reach the tape in the order they were queued; a daemon, so it does
     * not keep the VM alive.
     */
    private val appWrites: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { body ->
            Thread(body, "zr-journal").apply { isDaemon = true }
        }
    }

    /** One thread for readings, so a stuck reading never runs twice at once. */
    private val reads: ThreadPoolExecutor by lazy {
        ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(),
        ) { body -> Thread(body, "zr-journal-reads").apply { isDaemon = true } }
    }

    /** Set while a reading is queued or running. */
    private val readingTaken = AtomicBoolean(false)

    /** Held while a tape write or an erase runs. */
    private val erasing = Any()

    /** Guards [logcatWaiting] and keeps the logcat lines in the order they were said. */
    private val inTurn = Any()

    /**
     * Starts the process's journal, if it has one; calls before this go to logcat alone.
     *
     * The process named after the package writes the app's tape, the one ending in `:tunnel` the tunnel's, and any other process writes none.
     */
    fun install(context: Context) {
        val appContext = context.applicationContext
        val source = sourceOf(processName(), appContext.packageName) ?: run {
            Log.w(TAG, "journal: this process's name does not say which tape is its own; it writes none")
            return
        }
        // Only the app's process gets a main thread; having one is what sends its lines to the
        // writer thread.
        install(
            directory = File(appContext.filesDir, DIRECTORY),
            source = source,
            mainThread = if (source == ActivityLog.Source.App) Looper.getMainLooper()?.thread else null,
        )
    }

    private fun install(
        directory: File,
        source: ActivityLog.Source,
        mainThread: Thread? = null,
        beforeWrite: () -> Unit = {},
        logcat: (Int, String, String) -> Unit = ::logcatLine,
    ) {
        val tape = JournalTape(directory, source)
        installed = Installed(
            directory = directory,
            source = source,
            tape = tape,
            mainThread = mainThread,
            beforeWrite = beforeWrite,
            logcat = logcat,
        )
        tape.honourErase()
    }

    @VisibleForTesting
    internal fun installForTest(
        directory: File,
        source: ActivityLog.Source,
        mainThread: Thread? = null,
        beforeWrite: () -> Unit = {},
        logcat: (Int, String, String) -> Unit = ::logcatLine,
    ) = install(directory, source, mainThread, beforeWrite, logcat)

    @VisibleForTesting
    internal fun uninstallForTest() {
        installed = null
    }

    /** The tape a process name owns, or null when it owns none. */
    fun sourceOf(processName: String?, packageName: String): ActivityLog.Source? = when {
        processName.isNullOrEmpty() -> null
        // For package com.example: com.example gives App, com.example:tunnel gives Tunnel,
        // com.example:sync gives null.
        processName == packageName -> ActivityLog.Source.App
        processName == "$packageName:tunnel" -> ActivityLog.Source.Tunnel
        else -> null
    }

    /**
     * Writes one line to logcat and, when the process has a tape, to the tape.
     *
     * In the app's process the tape write runs on the writer thread; callers off the main thread wait for it up to [WRITE_WAIT_MS].
     */
    fun say(tag: String, text: String, priority: Int = Log.INFO) {
        val current = installed
        if (current == null) {
            logcatLine(priority, tag, text)
            return
        }
        val mainThread = current.mainThread
        // Without a main thread the line goes to logcat and the tape in place, on the calling
        // thread.
        if (mainThread == null) {
            current.logcat(priority, tag, text)
            current.tape?.append(text)
            return
        }
        val tape = current.tape
        val at = Instant.now()
        // Taken when the line is said, so an erase before its write drops it.
        val epoch = erasures
        // inTurn is held across the logcat print and the hand-over, so a line's place in logcat
        // and on the writer is fixed together. logcatInTurn on the writer takes the same lock, so
        // it cannot lower the count before this block raises it.
        val future = synchronized(inTurn) {
            // While earlier lines still wait for logcat, this one goes behind them on the writer.
            val queued = logcatWaiting > 0
            if (!queued) current.logcat(priority, tag, text)
            // With nothing queued and no tape there is no writer work, so the line is done.
            if (!queued && tape == null) return
            val handed = handOver {
                if (queued) logcatInTurn(current, priority, tag, text)
                if (tape != null) writeUnlessErased(current, tape, text, at, epoch)
            }
            // When the writer refuses, a queued line is printed at once, out of turn rather than
            // lost. The count is not raised, since no logcatInTurn will run for it.
            if (handed == null) {
                if (queued) current.logcat(priority, tag, text)
                return
            }
            if (queued) logcatWaiting++
            handed
        }
        // The main thread never waits on the writer; other callers wait only when there is a tape
        // write. A timeout leaves the work queued.
        if (tape != null && Thread.currentThread() !== mainThread) {
            try {
                future.get(WRITE_WAIT_MS, TimeUnit.MILLISECONDS)
            } catch (failed: Exception) {
                Log.w(TAG, "journal: a line of the app's was not handed to its writer (${failed.javaClass.simpleName})")
            }
        }
    }

    /** Queues work on the app's writer, or null when the writer refused it. */
    private fun handOver(work: () -> Unit): Future<*>? =
        try {
            appWrites.submit(Runnable { work() })
        } catch (refused: Exception) {
            Log.w(TAG, "journal: a line of the app's was not handed to its writer (${refused.javaClass.simpleName})")
            null
        }

    /** Prints a queued line, if there is one, and counts it as no longer waiting. */
    private fun logcatInTurn(current: Installed, priority: Int, tag: String, text: String?) {
        synchronized(inTurn) {
            try {
                if (text != null) current.logcat(priority, tag, text)
            } finally {
                // Lowered in finally so a logcat that throws still releases the lines behind it;
                // otherwise say would keep sending every later line to the writer.
                logcatWaiting--
            }
        }
    }

    /**
     * Reads a value off the calling thread within [READ_LIMIT_MS], falling back to unread, and says the text built from it.
     *
     * In the app's process the reading is awaited on the writer thread, so the line keeps its place among the others.
     */
    fun sayOffThread(tag: String, reading: () -> String, unread: String, priority: Int = Log.INFO, text: (String) -> String) {
        val current = installed

        // The limit counts from the call, not from when the writer gets to it.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(READ_LIMIT_MS)
        // Started before the hand-over, so the reading overlaps any writes already queued.
        val read = startReading(reading)
        // Without a writer thread the reading is awaited on the calling thread.
        if (current == null || current.mainThread == null) {
            say(tag, text(readWithin(read, unread, deadline)), priority)
            return
        }
        val at = Instant.now()
        val epoch = erasures
        synchronized(inTurn) {
            val handed = handOver {
                // rendered stays null when building the text throws; logcatInTurn then prints
                // nothing but still frees the slot, and no tape line is written.
                var rendered: String? = null
                try {
                    rendered = text(readWithin(read, unread, deadline))
                } finally {
                    logcatInTurn(current, priority, tag, rendered)
                }
                val line = rendered ?: return@handOver
                current.tape?.let { writeUnlessErased(current, it, line, at, epoch) }
            }
            if (handed != null) {
                // Raised only once the work is queued, and under inTurn, so lines said after this
                // one hold their logcat until this line prints.
                logcatWaiting++
                return
            }
            // The reading is abandoned here; cancelling also frees the reads thread and
            // readingTaken.
            read?.cancel(true)
        }
    }

    /** Starts the reading on the reads thread; null when a reading is already under way or the thread refused it. */
    private fun startReading(reading: () -> String): Future<String>? {
        // At most one reading is queued or running. A caller arriving meanwhile gets null and says
        // unread at once, so a stuck reading cannot pile up work.
        if (!readingTaken.compareAndSet(false, true)) return null
        val started = AtomicBoolean(false)
        val read = FutureTask(Callable {
            started.set(true)
            try {
                reading()
            } finally {
                readingTaken.set(false)
            }
        })
        try {
            reads.execute(Runnable {
                read.run()
                // A reading cancelled before it began never cleared the flag itself.
                if (!started.get()) readingTaken.set(false)
            })
            return read
        } catch (refused: Exception) {
            // The task never ran, so the flag is cleared here.
            readingTaken.set(false)
            Log.w(TAG, "journal: a reading was not handed to its thread (${refused.javaClass.simpleName})")
            return null
        }
    }

    /** The reading's result when it arrives by the deadline, otherwise unread; a late reading is cancelled. */
    private fun readWithin(read: Future<String>?, unread: String, deadline: Long): String {
        if (read == null) return unread
        return try {
            read.get(max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)
        } catch (failed: Exception) {
            if (failed is InterruptedException) Thread.currentThread().interrupt()
            // Cancelling interrupts a late reading, and its finally then frees readingTaken for
            // the next caller.
            read.cancel(true)
            unread
        }
    }

    /** Waits until the writer has run everything queued before this. */
    @VisibleForTesting
    internal fun drainForTest() {
        appWrites.submit(Runnable {}).get(WRITE_WAIT_MS, TimeUnit.MILLISECONDS)
    }

    /** The readings queued and not yet started. */
    @VisibleForTesting
    internal fun readsWaitingForTest(): Int = reads.queue.size

    /** Waits until the reads thread has run everything queued before this. */
    @VisibleForTesting
    internal fun readsIdleForTest() {
        reads.submit(Runnable {}).get(WRITE_WAIT_MS, TimeUnit.MILLISECONDS)
    }

    /** Appends the line unless an erase happened since it was said. */
    private fun writeUnlessErased(current: Installed, tape: JournalTape, text: String, at: Instant, epoch: Long) {
        // Run outside erasing, so the hook cannot hold up an erase.
        current.beforeWrite()
        synchronized(erasing) {
            // The epoch was taken when the line was said. An erase in between raises erasures and
            // the line is dropped. The check runs under erasing, so no write lands between the
            // count and the mark.
            if (erasures == epoch) tape.append(text, at)
        }
    }

    /** Waits until the app's writer has run the lines queued so far. */
    private fun flushed(current: Installed) {
        if (current.mainThread == null || current.tape == null) return
        try {
            // The writer runs tasks in order, so this empty task finishing means every line queued
            // before it has run. After WRITE_WAIT_MS the caller goes on without it.
            appWrites.submit(Runnable {}).get(WRITE_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (failed: Exception) {
            Log.w(TAG, "journal: the app's writer did not answer (${failed.javaClass.simpleName})")
        }
    }

    /** The app's entries once the writer has caught up; empty in any other process. */
    fun entries(): List<ActivityLog.Entry> {
        val current = installed
        if (current == null || current.tape == null || current.source != ActivityLog.Source.App) return emptyList()
        // Flushed first so lines said before this call are on disk when the tape is read.
        flushed(current)
        return JournalTape.entries(current.directory)
    }

    /** The journal as a document, cut to the window when one is given. */
    fun document(header: List<String>, window: ActivityLog.Window? = null, now: Instant = Instant.now(), timeZone: ZoneId = ZoneId.systemDefault()): String {
        val shown = window?.cut(entries(), now) ?: entries()
        return JournalDocument.of(shown, header, window, now, timeZone)
    }

    /** Marks a clear on the app's tape at the given time. */
    fun clear(at: Instant = Instant.now()) {
        val current = installed
        if (current == null || current.tape == null || current.source != ActivityLog.Source.App) return
        flushed(current)
        try {
            JournalTape.clear(current.directory, at)
        } catch (failed: Exception) {
            Log.w(TAG, "journal: the clear was not marked (${failed.javaClass.simpleName})")
        }
    }

    /**
     * Erases the journal on sign-out.
     *
     * Where this process has a tape it is marked erased and lines said before the erase are dropped; otherwise the journal's files are deleted.
     */
    fun eraseForSignOut() {
        val current = installed ?: return
        try {
            when {
                current.tape != null -> {
                    // Flushed first so lines already queued reach the tape before the mark and are
                    // erased with it.
                    flushed(current)
                    synchronized(erasing) {
                        // Raised under erasing together with the mark, so no write checks the
                        // count between the two.
                        erasures++
                        JournalTape.markErased(current.directory)
                        current.tape.honourErase()
                    }
                }
                current.directory.isDirectory -> {
                    for (name in JournalTape.names) File(current.directory, name).delete()
                    current.directory.delete()
                }
            }
        } catch (failed: Exception) {
            Log.w(TAG, "journal: the log-out's erase did not finish (${failed.javaClass.simpleName})")
        }
    }

    internal fun processName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()

        // Application.getProcessName needs API 28; older releases read the name from /proc/self.
        return GoRuntimeFence.processNameFromProcSelf()
    }

    private fun logcatLine(priority: Int, tag: String, text: String) {
        Log.println(priority, tag, text)
    }

    /** What install fixed for this process. */
    private class Installed(
        val directory: File,
        val source: ActivityLog.Source,
        val tape: JournalTape?,
        val mainThread: Thread? = null,
        val beforeWrite: () -> Unit = {},
        val logcat: (Int, String, String) -> Unit = ::logcatLine,
    )
}
