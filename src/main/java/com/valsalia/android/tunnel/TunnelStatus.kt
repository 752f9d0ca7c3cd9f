package com.valsalia.android.tunnel

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * What is running, from the state file checked against the tunnel processes that are alive.
 */
object TunnelStatus {
    /**
     * The state, as the file records it and the running processes confirm it.
     */
    fun read(context: Context): TunnelState {
        val recorded = TunnelStateFile(context.filesDir).read()
            ?: return TunnelState.Disconnected()
        // A pid reported gone within GONE_MS counts as dead even while the system still lists it;
        // the update time is asked for only when a live claim has no process.
        return reconcile(
            recorded,
            livePids(tunnelPids(context), gone, SystemClock.elapsedRealtime()),
        ) { packageUpdatedAt(context) }
    }

    /**
     * The reason for a claim of a live tunnel whose process is gone: none when the claim is from
     * before [updatedAt], [STALE_REASON] otherwise.
     */
    fun deadClaimReason(
        dead: TunnelState,
        updatedAt: Long,
    ): String? {
        val since = dead.since
        // A since of 0 or less always gives STALE_REASON; since 1000 with an update at 5000 gives
        // null.
        if (since in 1 until updatedAt) {
            return null // the claim is older than the app's last update
        }
        return STALE_REASON
    }

    /**
     * The recorded state, unless it claims a live process that is not among [tunnelPids]: then a
     * disconnect, with its reason from [deadClaimReason].
     */
    fun reconcile(
        record: TunnelStateRecord,
        tunnelPids: Set<Int>,
        updatedAt: () -> Long = { 0 },
    ): TunnelState =
        when {
            // A state that claims no live process is returned as written, whatever pid it carries.
            !record.state.claimsLiveProcess -> record.state
            record.pid in tunnelPids -> record.state
            else ->
                TunnelState.Disconnected(
                    deadClaimReason(record.state, updatedAt()),
                    record.state.since,
                )
        }

    /**
     * This app's last update time, or `0` when it cannot be read.
     */
    fun packageUpdatedAt(context: Context): Long =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (e: Exception) {
            Log.w(TAG, "the app's last update time could not be read (${e.javaClass.simpleName})")
            // Returning 0 makes every dead claim get STALE_REASON, since no since falls below 0.
            0L
        }

    /**
     * Remembers [pid] as gone, and forgets whatever was remembered [GONE_MS] or longer ago.
     */
    fun processGone(pid: Int) {
        val now = SystemClock.elapsedRealtime()
        gone[pid] = now
        // Pruning happens only on a report; the new entry is 0 ms old and stays. Gone at 1000, the
        // pid counts as gone at 10_999 and as live again at 11_000.
        gone.entries.removeIf { now - it.value >= GONE_MS }
    }

    /**
     * Whether [pid] was reported gone within [GONE_MS].
     */
    internal fun seenGone(pid: Int): Boolean =
        livePids(setOf(pid), gone, SystemClock.elapsedRealtime()).isEmpty()

    /**
     * `listed` minus whoever was reported gone within [GONE_MS] of [now].
     */
    internal fun livePids(
        listed: Set<Int>,
        gone: Map<Int, Long>,
        now: Long,
    ): Set<Int> =
        listed.filterTo(mutableSetOf()) { pid -> gone[pid]?.let { now - it >= GONE_MS } != false }

    /**
     * What the state is when the process could not be asked: a claim of a live process becomes a
     * disconnect at [now]; no record is a disconnect at [now] with no reason.
     */
    fun lost(
        record: TunnelStateRecord?,
        now: Long,
    ): TunnelState =
        when {
            // Unlike reconcile, a dead claim here is dated now rather than keeping its own since.
            record == null -> TunnelState.Disconnected(since = now)
            record.state.claimsLiveProcess ->
                TunnelState.Disconnected(STALE_REASON, now)
            else -> record.state
        }

    /**
     * The pids of running processes named as this package's tunnel process.
     */
    fun tunnelPids(context: Context): Set<Int> {
        val name = context.packageName + TUNNEL_PROCESS_SUFFIX
        // A missing ActivityManager or a null process list gives an empty set.
        return context.getSystemService(ActivityManager::class.java)
            ?.runningAppProcesses
            .orEmpty()
            .filter { it.processName == name }
            .mapTo(mutableSetOf()) { it.pid }
    }

    /**
     * The same question put to `/proc`: pids, other than this one, whose command line is the
     * tunnel process's name. Empty when `/proc` cannot be listed.
     */
    fun tunnelPidsFromProc(context: Context): Set<Int> {
        val name = context.packageName + TUNNEL_PROCESS_SUFFIX
        val own = Process.myPid()
        return try {
            File("/proc")
                .listFiles()
                .orEmpty()
                .mapNotNull { entry ->
                    val pid = entry.name.toIntOrNull() ?: return@mapNotNull null
                    // This process is left out even when it is itself the tunnel process.
                    if (pid == own) return@mapNotNull null
                    val cmdline =
                        try {
                            File(entry, "cmdline").readBytes()
                        } catch (e: Exception) {
                            // A process that exits between the listing and this read, or whose
                            // cmdline cannot be read, is skipped.
                            return@mapNotNull null
                        }
                    // cmdline holds NUL-separated arguments; only the first, the process name, is
                    // compared, so "pkg:tunnel\0" matches.
                    pid.takeIf { String(cmdline.takeWhile { byte -> byte != 0.toByte() }.toByteArray()) == name }
                }.toSet()
        } catch (e: Exception) {
            Log.w(TAG, "/proc could not be listed (${e.javaClass.simpleName})")
            emptySet()
        }
    }

    /** When each pid was reported gone; pruned at write time (see [processGone]). */
    private val gone = ConcurrentHashMap<Int, Long>()

    /** How long a pid reported gone is treated as gone, in `elapsedRealtime` milliseconds. */
    const val GONE_MS = 10_000L

    /** The reason given when a claimed live tunnel has no process. */
    const val STALE_REASON = "The tunnel stopped unexpectedly."

    /** The suffix naming the tunnel process: `${context.packageName}:tunnel`. */
    const val TUNNEL_PROCESS_SUFFIX = ":tunnel"

    private const val TAG = "ValsaLiaTunnel"
}
