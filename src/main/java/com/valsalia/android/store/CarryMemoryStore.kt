package com.valsalia.android.store

import android.content.Context
import android.util.Log
import com.valsalia.android.servers.writeAtomically
import com.valsalia.core.coreJson
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.TunnelCarrySweep
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.DateTimeException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.ranges.coerceIn
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Carry-line state kept in a directory the caller names: the node carry width, the sweep
 * pictures, the filed memory, the "already asked" ledger and the measured-on stamp.
 *
 * [log] gets a line when a write or a read fails.
 *
 * Every multi-file edit over this directory runs under one advisory file lock plus a
 * process-local lock for the same path, so a whole file set is read and replaced as one
 * stored memory state.
 */
class CarryMemoryStore(
    val dir: File,
    private val log: (String) -> Unit = { Log.w(TAG, it) },
    val tunnelWrites: Boolean = false,
) {
    // The Context form sets tunnelWrites, which lets clearNodeCarrySweeps create the directory and
    // lock it.
    constructor(context: Context) : this(File(context.filesDir, DIR_NAME), tunnelWrites = true)

    /**
     * How many sweep legs run at once. Read back clamped to 1..4 ([boundedWidth]); a missing or
     * unreadable file reads as 4.
     */
    var nodeCarryWidth: Int
        get() {
            // A stored "7" reads as 4 and "0" as 1. Text that is not an integer reads as 4.
            val raw = readText(WIDTH_FILE)?.trim()?.toIntOrNull() ?: 4
            return boundedWidth(raw)
        }
        set(value) {
            // The value is clamped before storing, so 9 is written as "4".
            val bytes = boundedWidth(value).toString().toByteArray(Charsets.UTF_8)
            if (!replace(WIDTH_FILE, bytes)) {
                log("carry memory: the width was not kept")
            }
        }

    /** The in-flight [NodeCarrySweep] picture, kept in [PICTURE_FILE]. */
    fun saveNodeCarrySweep(sweep: NodeCarrySweep): Boolean =
        replace(PICTURE_FILE, encode(NodeCarrySweep.serializer(), sweep))

    // This read takes no lock, so it sees whichever complete file is on disk at the moment.
    fun loadNodeCarrySweep(): NodeCarrySweep? =
        decode(PICTURE_FILE, NodeCarrySweep.serializer())

    fun clearNodeCarrySweep() {
        if (!remove(PICTURE_FILE)) {
            log("carry memory: the picture would not go")
        }
    }

    /**
     * A leg's verdict lands on the picture — unless the memory was cleared while it ran. The
     * epoch check sits under the same process lock and file lock [clearNodeCarrySweeps] takes,
     * so this write cannot land under epoch N after the clear has committed N+1.
     * Returns whether the write happened.
     */
    fun saveNodeCarrySweep(sweep: NodeCarrySweep, ifEpoch: Long): Boolean =
        withCarryMemoryLock {
            // The epoch is read under the lock, so a clear cannot commit between this check and
            // the write.
            if (readEpoch() != ifEpoch) {
                false
            } else {
                saveNodeCarrySweep(sweep)
            }
        }

    /** The tunnel's sweep picture, kept in [TUNNEL_SWEEP_FILE]. `null` removes it. */
    var tunnelCarrySweep: TunnelCarrySweep?
        get() = decode(TUNNEL_SWEEP_FILE, TunnelCarrySweep.serializer())
        set(value) {
            if (value == null) {
                if (!remove(TUNNEL_SWEEP_FILE)) {
                    log("carry memory: :tunnel's word would not go")
                }
            } else if (!replace(TUNNEL_SWEEP_FILE, encode(TunnelCarrySweep.serializer(), value))) {
                log("carry memory: :tunnel's word was not kept")
            }
        }

    /**
     * Saves the tunnel's word only if the carry memory is still epoch [ifEpoch]. Memory clear and
     * word write share one critical section, so the later mutation wins wholly instead of
     * leaving an old writer with the new epoch.
     */
    fun storeTunnelCarrySweep(word: TunnelCarrySweep, ifEpoch: Long): Boolean =
        withCarryMemoryLock {
            if (readEpoch() != ifEpoch) {
                false
            } else {
                replace(TUNNEL_SWEEP_FILE, encode(TunnelCarrySweep.serializer(), word))
            }
        }

    /**
     * Runs [body] under the same process lock and file lock as the store's other multi-file
     * carry writes; a nested call on the same thread runs inside the outer lock.
     */
    fun <T> withCarryMemoryLock(body: () -> T): T = locked(true, onUnlocked = body) { body() }

    /**
     * Stores the whole memory as one JSON object of asn-string to sweep.
     * False means the memory was not written.
     */
    fun saveNodeCarrySweeps(all: Map<Long, NodeCarrySweep>): Boolean =
        replace(MEMORY_FILE, encode(memorySerializer, all.mapKeys { (asn, _) -> asn.toString() }))

    /**
     * Bumps on every [clearNodeCarrySweeps]. Writers capture it at the start of a measurement and
     * pass it back as `ifEpoch`; a write whose epoch is no longer the current one is refused, so
     * a clear while a measurement ran cannot be undone by the measurement's leftovers.
     */
    val carryMemoryEpoch: Long
        get() = withCarryMemoryLock { readEpoch() }

    /** An absent or broken memory reads as empty; keys that are not numbers are skipped. */
    fun loadNodeCarrySweeps(): Map<Long, NodeCarrySweep> =
        decode(MEMORY_FILE, memorySerializer)
            ?.mapNotNull { (asn, memory) -> asn.toLongOrNull()?.let { it to memory } }
            ?.toMap()
            ?: emptyMap()

    /**
     * Files the batches of the current epoch into the memory on disk. If every batch belongs to
     * an older epoch the result is [CarryFiling.Stale]; a failed write is [CarryFiling.Failed].
     * On success it returns the memory as written. Batches without units and the other nodes'
     * entries are left as they were; [at] is the filing stamp.
     */
    fun fileCarryUnits(
        batches: List<NodeCarryMemory.Batch>,
        at: Instant = Instant.now(),
    ): CarryFiling = withCarryMemoryLock {
        // The epoch is read inside the mutation lock: no straggler can bless writes that land
        // under a later epoch.
        val currentEpoch = readEpoch()
        val filed = batches.filter { it.epoch == currentEpoch }
        // An empty batch list is not Stale. It reloads and rewrites the memory unchanged and
        // returns Filed. In a mixed list, batches from older epochs are dropped without a report.
        if (filed.isEmpty() && batches.isNotEmpty()) {
            // Nothing in it is this memory's anymore — a clear overtook the sweep.
            return@withCarryMemoryLock CarryFiling.Stale
        }
        // The load happens inside the lock, so the merge starts from what other processes last
        // committed, not from a cached copy.
        val merged = loadNodeCarrySweeps().toMutableMap()
        for (batch in filed) {
            if (batch.units.isNotEmpty()) {
                // The node's previous entry, or null for a first filing, is handed to the merge.
                // Other nodes' entries pass through untouched.
                merged[batch.asn] = NodeCarryMemory.file(batch, merged[batch.asn], at)
            }
        }
        if (saveNodeCarrySweeps(merged)) CarryFiling.Filed(merged) else CarryFiling.Failed
    }

    /**
     * Drops the sweep memory, the "already asked" ledger, both sweep pictures and the
     * measured-on stamp, then moves the epoch. The width ([nodeCarryWidth]) is left as set.
     * Throws [IOException] when a file is left behind or the epoch did not move.
     */
    fun clearNodeCarrySweeps() {
        // When tunnelWrites is false and the directory does not exist, this is a no-op: nothing is
        // removed, the epoch does not move and nothing is thrown. The Context constructor sets
        // tunnelWrites, so that path creates the directory instead.
        locked(tunnelWrites = tunnelWrites, onUnlocked = { }) {
            val failed = buildList {
                if (!this@CarryMemoryStore.remove(MEMORY_FILE)) add(MEMORY_FILE)
                if (!this@CarryMemoryStore.remove(ASKED_FILE)) add(ASKED_FILE)
                if (!this@CarryMemoryStore.remove(PICTURE_FILE)) add(PICTURE_FILE)
                if (!this@CarryMemoryStore.remove(TUNNEL_SWEEP_FILE)) add(TUNNEL_SWEEP_FILE)
                if (!this@CarryMemoryStore.remove(MEASURED_ON_FILE)) add(MEASURED_ON_FILE)
            }
            // The epoch moves even when some files were left behind. In-flight writers are refused
            // either way, and the exception comes afterwards.
            val epochMoved = writeEpoch(readEpoch() + 1)
            if (failed.isNotEmpty() || !epochMoved) {
                throw IOException(
                    "carry memory: not cleared \u2014 ${failed.size} file(s) left, the epoch " +
                        if (epochMoved) "moved" else "did not move",
                )
            }
        }
    }

    /** When each id was last asked for on node [asn]. */
    fun nodeCarryAskedAt(asn: Long): Map<Long, Instant> {
        // A read does not create the directory. A missing directory answers an empty map through
        // onUnlocked.
        val all = locked(tunnelWrites = false, onUnlocked = { emptyMap<String, Map<String, Double>>() }) {
            readAsked()
        }
        // Entries whose id is not a number are skipped rather than failing the whole row.
        return (all[asn.toString()] ?: emptyMap()).mapNotNull { (id, ts) ->
            id.toLongOrNull()?.let { it to instant(ts) }
        }.toMap()
    }

    /**
     * Records that [ids] were asked for on node [asn] at [at], keeping the later stamp per id.
     * `false` is an empty list, a stale [ifEpoch], or a write that did not happen.
     */
    fun noteNodeCarryAsked(ids: List<Long>, asn: Long, at: Instant = Instant.now(), ifEpoch: Long): Boolean {
        // An empty list returns before the lock and epoch are touched, so it is false even when
        // the epoch matches.
        if (ids.isEmpty()) return false
        return withCarryMemoryLock {
            if (readEpoch() != ifEpoch) return@withCarryMemoryLock false
            val all = readAsked().toMutableMap()
            val row = all[asn.toString()]?.toMutableMap() ?: mutableMapOf()
            // This is seconds as a Double, so 100 s and 250_000_000 ns store as 100.25. At current
            // epoch values a Double keeps about microsecond precision.
            val unix = at.epochSecond + at.nano / 1e9
            // A missing id starts from 0.0, so any real stamp wins. An older `at` never lowers an
            // existing stamp.
            for (id in ids) row[id.toString()] = maxOf(row[id.toString()] ?: 0.0, unix)
            all[asn.toString()] = row
            replace(ASKED_FILE, encode(askedSerializer, all))
        }
    }

    /**
     * The measured-on stamp: which node the carry memory was measured on, and when. A file whose
     * fields do not read is reported and reads as null; [clearNodeCarrySweeps] removes it.
     */
    fun getMeasuredOn(): MeasuredOn? {
        val file = File(dir, MEASURED_ON_FILE)
        val stamp = decode(MEASURED_ON_FILE, JsonObject.serializer()) ?: return null
        // A quoted number such as "123" is refused here. Only bare JSON numbers read as fields.
        val asn = (stamp["asn"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
        val at = (stamp["at"] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
        // Infinite values are refused before conversion, since floor and toLong on them give no
        // usable second.
        if (asn == null || at == null || !at.isFinite()) {
            broken(file, "its fields do not read")
            return null
        }
        // Even finite values can fall outside Instant's range, which throws DateTimeException.
        // Both failures report the file and read as null.
        val instant = try {
            instant(at)
        } catch (e: DateTimeException) {
            broken(file, e.javaClass.simpleName)
            return null
        } catch (e: ArithmeticException) {
            broken(file, e.javaClass.simpleName)
            return null
        }
        return MeasuredOn(asn, instant)
    }

    /**
     * @param ifEpoch writer's captured [carryMemoryEpoch]; a mismatch means a cut landed between
     *   the measurement and this write.
     * The stamp is not replaced when the kept one is newer than [at]; the check runs inside the
     * same critical section as the epoch check.
     */
    fun noteMeasuredOn(asn: Long, at: Instant = Instant.now(), ifEpoch: Long): Boolean =
        withCarryMemoryLock {
            if (readEpoch() != ifEpoch) return@withCarryMemoryLock false
            // getMeasuredOn takes no lock of its own, so this read relies on the enclosing
            // critical section.
            val current = getMeasuredOn()
            // Only a strictly newer kept stamp blocks the write. An equal stamp is overwritten.
            if (current != null && current.at.isAfter(at)) return@withCarryMemoryLock false
            replace(
                MEASURED_ON_FILE,
                encode(
                    JsonObject.serializer(),
                    JsonObject(mapOf("asn" to JsonPrimitive(asn), "at" to JsonPrimitive(seconds(at)))),
                ),
            )
        }

    fun lastMeasuredMemory(): LastMeasured? {
        val on = getMeasuredOn() ?: return null
        // The memory part is null when nothing was filed for the stamped node.
        return LastMeasured(on, loadNodeCarrySweeps()[on.asn])
    }

    override fun toString(): String = "CarryMemoryStore(${dir.name})"

    /** Missing or broken counter both read as epoch 0. */
    private fun readEpoch(): Long =
        readText(EPOCH_FILE)?.trim()?.toLongOrNull() ?: 0

    private fun writeEpoch(epoch: Long): Boolean =
        replace(EPOCH_FILE, epoch.toString().toByteArray(Charsets.UTF_8))

    /** A missing or broken asked file reads as empty; [decode] reports a broken one. */
    private fun readAsked(): Map<String, Map<String, Double>> =
        decode(ASKED_FILE, askedSerializer) ?: emptyMap()

    /** Whatever the file holds, as UTF-8 text. */
    private fun readText(name: String): String? =
        readBytes(File(dir, name))?.toString(Charsets.UTF_8)

    /**
     * Raw read of one file's bytes. A missing file, or anything that is not a regular file,
     * reads as null without a report; a read that fails is reported through [broken].
     */
    private fun readBytes(file: File): ByteArray? {
        // A directory or other non-regular entry with this name reads as absent and is not
        // reported.
        if (!file.isFile) return null
        return try {
            file.readBytes()
        } catch (e: IOException) {
            broken(file, e.javaClass.simpleName)
            null
        }
    }

    /** Typed decode; a file that does not parse is reported ([broken]) and reads as null. */
    private fun <T> decode(name: String, serializer: KSerializer<T>): T? {
        val file = File(dir, name)
        val bytes = readBytes(file) ?: return null
        return try {
            coreJson.decodeFromString(serializer, bytes.toString(Charsets.UTF_8))
        } catch (e: IllegalArgumentException) {
            broken(file, e.javaClass.simpleName)
            null
        } catch (e: DateTimeException) {
            broken(file, e.javaClass.simpleName)
            null
        } catch (e: ArithmeticException) {
            broken(file, e.javaClass.simpleName)
            null
        }
    }

    /** Reported once per path, size and modification time, so a reader that loops logs a
     *  broken file only once. */
    private fun broken(file: File, why: String) {
        // Rewriting a broken file changes its size or modification time, so a new break in it is
        // logged again. The set is companion-wide, shared by every store in the process.
        val fingerprint = "${file.absolutePath}:${file.length()}:${file.lastModified()}"
        if (reported.add(fingerprint)) {
            log("carry memory: ${file.name} does not read, read as nothing kept ($why)")
        }
    }

    private fun <T> encode(serializer: KSerializer<T>, value: T): ByteArray =
        coreJson.encodeToString(serializer, value).toByteArray(Charsets.UTF_8)

    /**
     * Atomic replace, sweeping stale temporaries first. Only a temp at least
     * [STALE_TEMPORARY_MS] old is removed; a younger one may belong to a writer still working.
     */
    private fun replace(name: String, bytes: ByteArray): Boolean =
        try {
            // The sweep runs before every write, and a temporary it cannot delete is left without
            // a report.
            sweepStaleTemporaries()
            // Any IOException from the write becomes a logged false. Callers never see it thrown.
            writeAtomically(File(dir, name), bytes)
            true
        } catch (e: IOException) {
            log("carry memory: $name was not written (${e.javaClass.simpleName})")
            false
        }

    /** Absent already counts as removed; otherwise the file must be gone after the delete. */
    private fun remove(name: String): Boolean {
        val file = File(dir, name)
        if (!file.exists()) return true
        // A delete that returns false still counts as done when the file is gone, for example when
        // another process removed it first.
        return file.delete() || !file.exists()
    }

    /** Stale `.tmp` files only ([STALE_TEMPORARY_MS]) — a temp a writer is still filling stays. */
    private fun sweepStaleTemporaries() {
        val cutoff = System.currentTimeMillis() - STALE_TEMPORARY_MS
        // listFiles returns null for a missing directory, so the sweep is then a no-op.
        dir.listFiles { file: File ->
            file.name.endsWith(TEMP_SUFFIX) && file.isFile && file.lastModified() < cutoff
        }?.forEach { it.delete() }
    }

    private fun <T> locked(tunnelWrites: Boolean, onUnlocked: () -> T, body: () -> T): T {
        val memoryLock = gates.getOrPut(dir.absolutePath) { ReentrantLock() }
        // This lock is keyed by absolute path in a companion map, so two stores over the same
        // directory in one process share it. The file lock alone does not order threads of the
        // same process.
        memoryLock.lock()
        try {
            // A nested call on this thread already holds the directory's file lock.
            if (memoryLock.holdCount > 1) return body()
            // A reader that finds no directory to lock stands outside the memory as it is: it
            // is the unlocked path, and no file in it can exist under any epoch.
            if (!tunnelWrites && !dir.isDirectory) return onUnlocked()
            val lockFile = try {
                // The second isDirectory check covers another process creating the directory
                // between the first check and mkdirs, which then returns false.
                if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
                    throw IOException("the directory cannot be made")
                }
                RandomAccessFile(File(dir, LOCK_FILE), "rw")
            } catch (e: IOException) {
                log("carry memory: the lock does not open, the block runs unlocked (${e.javaClass.simpleName})")
                // If the lock file cannot be opened, the body still runs, with only the
                // process-local lock held, so callers never see this failure as an exception.
                return body()
            }
            return lockFile.use { raf ->
                val fileLock = try {
                    // FileChannel.lock blocks until no other process holds the lock. Within one
                    // JVM a second overlapping lock on the same file throws
                    // OverlappingFileLockException, which is why the per-path ReentrantLock is
                    // taken first and re-entry skips straight to the body.
                    raf.channel.lock()
                } catch (e: IOException) {
                    log("carry memory: the lock cannot be taken, the block runs unlocked (${e.javaClass.simpleName})")
                    return body()
                }
                try {
                    body()
                } finally {
                    // The FileLock is released before `use` closes the RandomAccessFile and its
                    // channel.
                    fileLock.release()
                }
            }
        } finally {
            memoryLock.unlock()
        }
    }

    /** The [fileCarryUnits] outcome: [Filed] is what disk holds now, [Failed] is a write that
     *  did not happen, [Stale] is a batch from an older epoch. */
    sealed interface CarryFiling {
        data class Filed(val memory: Map<Long, NodeCarrySweep>) : CarryFiling

        data object Failed : CarryFiling

        data object Stale : CarryFiling
    }

    /** The measured-on stamp: node [asn], measured at [at]. */
    data class MeasuredOn(val asn: Long, val at: Instant)

    /** The measured-on stamp with the memory filed for its node, if any. */
    data class LastMeasured(val on: MeasuredOn, val memory: NodeCarrySweep?)

    companion object {
        const val DIR_NAME = "carry"

        private const val TEMP_SUFFIX = ".tmp"
        /**
         * This is one hour, 3_600_000 ms.
         */
        private const val STALE_TEMPORARY_MS = 60 * 60 * 1000L
        const val WIDTH_FILE = "carry-width"
        const val MEMORY_FILE = "carry-memory.json"
        const val ASKED_FILE = "carry-asked.json"
        const val PICTURE_FILE = "carry-sweep.json"
        internal const val LOCK_FILE = "carry-memory.lock"
        /** The tunnel's sweep picture, kept apart from [PICTURE_FILE]. */
        const val TUNNEL_SWEEP_FILE = "carry-sweep-tunnel.json"
        /**
         * Cross-process monotonic memory-ownership epoch. Only an explicit clear advances it.
         * Missing or unreadable reads 0.
         */
        const val EPOCH_FILE = "carry-memory-epoch"
        /**
         * Which node the carry memory was measured on, and when; removed by
         * [clearNodeCarrySweeps].
         */
        internal const val MEASURED_ON_FILE = "carry-measured-on.json"

        /** Clamps [nodeCarryWidth] to 1..4. */
        internal fun boundedWidth(n: Int): Int = max(1, min(n, 4))

        /** One process-local lock per directory path. */
        private val gates = ConcurrentHashMap<String, ReentrantLock>()

        /** Fingerprints of broken files already logged: path, size and modification time. */
        private val reported = ConcurrentHashMap.newKeySet<String>()

        private const val TAG = "ValsaLiaCarry"

        /**
         * JSON object keys are strings, so node numbers are stored as their decimal text and
         * parsed back on load.
         */
        private val memorySerializer: KSerializer<Map<String, NodeCarrySweep>> =
            MapSerializer(String.serializer(), NodeCarrySweep.serializer())
        private val askedSerializer: KSerializer<Map<String, Map<String, Double>>> =
            MapSerializer(
                String.serializer(),
                MapSerializer(String.serializer(), Double.serializer()),
            )

        // Epoch seconds as a Double, the form the asked and measured-on files store.
        private fun seconds(at: Instant): Double = at.epochSecond + at.nano / 1e9
        /**
         * For example, 12.25 gives second 12 and 250_000_000 ns, and -0.5 floors to second -1 plus
         * 500_000_000 ns. A value like 1.9999999999 rounds to 1_000_000_000 ns and is clamped to
         * 999_999_999.
         */
        private fun instant(seconds: Double): Instant {
            val whole = floor(seconds)
            // The rounded nanoseconds are clamped into the same second.
            return Instant.ofEpochSecond(
                whole.toLong(),
                ((seconds - whole) * 1e9).roundToLong().coerceIn(0, 999_999_999),
            )
        }
    }
}
