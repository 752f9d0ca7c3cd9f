package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.core.models.HomeConnectResult
import com.valsalia.core.models.HomeResolveParams
import com.valsalia.core.models.HomeResolveResult
import com.valsalia.core.models.HomeSnapshot
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The real [HomeCalls] — the `zr_home_*` surface over the bridge's [HomeGoCalls].
 *
 * The relay-list cache directory is handed to the bridge ([HomeGoCalls.homeSetRelayCache]) once,
 * before the first resolve.
 *
 * [refreshRelayListBehind] does not block: the fetch runs on a daemon thread, at most once a day,
 * as recorded by a marker file's modification time. [awaitBehind] waits, bounded, for that thread
 * to finish; a timeout is not an error.
 */
internal class GoHome(
    private val go: HomeGoCalls,
    private val relayDir: File,
    private val deviceName: String,
    private val mtu: Int = TunnelPlan.MTU,
    private val now: () -> Long = { System.currentTimeMillis() },
) : HomeCalls {

    // The last refresh thread started, if any.
    @Volatile
    private var refreshing: Thread? = null
    // Read and written only under lock.
    private var cacheSet = false
    private val lock = Any()

    override fun resolve(params: HomeResolveParams): HomeResolveResult {
        // The relay cache is set before the first resolve.
        setRelayCacheOnce()
        return HomeResolveResult.decode(go.homeResolve(params.toJson()))
    }

    override fun turnOn(session: String, fd: TunnelFd): HomeConnectResult {
        val json = buildJsonObject {
            put("session", session)
            put("mtu", mtu)
            put("device_name", deviceName)
        }.toString()
        return HomeConnectResult.decode(go.homeTurnOn(json, fd.fd))
    }

    override fun release(session: String) {
        go.homeRelease(session)
    }

    override fun cancel(session: String): Boolean = go.homeCancel(session)

    override fun discard(handle: Int) {
        go.wgTurnOff(handle)
    }

    override fun snapshot(handle: Int): HomeSnapshot? =
        go.homeSnapshot(handle)?.let { HomeSnapshot.decode(it) }

    override fun refreshRelayListBehind() {
        val marker = File(relayDir, REFRESH_MARKER)
        // Deciding and stamping the marker run under the lock, so at most one refresh starts per day.
        val begun = synchronized(lock) {
            run {
                val last = marker.lastModified()
                // lastModified is 0 for a missing marker, so the first refresh always starts.
                if (last > 0) {
                    val age = now() - last
                    // For example, a marker stamped 10 hours ago gives an age of 36_000_000 <
                    // 86_400_000, and the refresh is skipped. A marker in the future gives a
                    // negative age, which does not skip.
                    if (age in 0L until DAY_MS) return@run false
                }
                try {
                    relayDir.mkdirs()
                    if (!marker.exists()) marker.createNewFile()
                    // The stamp is written before the fetch runs, so a fetch that fails still uses
                    // up the day.
                    marker.setLastModified(now())
                } catch (failed: Exception) {
                    // A marker that cannot be written skips this refresh rather than throwing.
                    Log.w(TAG, "home: the door list's refresh could not be marked (${failed.javaClass.simpleName})")
                    return@run false
                }
                true
            }
        }
        if (!begun) return
        val thread = Thread({
            try {
                val changed = go.homeRefreshRelayList() == "1"
                if (changed) Log.i(TAG, "home: the door list changed — the next session uses it")
            } catch (failed: Exception) {
                Log.w(TAG, "home: the door list could not be refreshed (${failed.javaClass.simpleName})")
            } catch (failed: LinkageError) {
                Log.w(TAG, "home: the door list could not be refreshed (${failed.javaClass.simpleName})")
            }
        }, "zr-tunnel-home-relays")
        // As a daemon, the thread does not keep the JVM alive.
        thread.isDaemon = true
        // This is set before start, so awaitBehind sees the thread at once.
        refreshing = thread
        thread.start()
    }

    override fun awaitBehind(timeoutNanos: Long): Boolean {
        // When no refresh was ever started, the answer is finished.
        val active = refreshing ?: return true
        // The refresh thread never waits on itself.
        if (active === Thread.currentThread()) return false
        // The timeout is split into millis and the leftover nanos, e.g. 2_500_000 ns becomes
        // join(2, 500_000). A zero or negative timeout does not wait; it only reports the thread's
        // state.
        if (timeoutNanos > 0) active.join(TimeUnit.NANOSECONDS.toMillis(timeoutNanos), (timeoutNanos % 1_000_000).toInt())
        return !active.isAlive
    }

    /**
     * Set the owned cache path once, before any resolve. It runs inside the lock, so a second
     * concurrent caller cannot return with the path unset and reach [HomeGoCalls.homeResolve]
     * first. A directory that cannot be created is logged, not thrown (the bridge's own snapshot
     * then serves).
     */
    private fun setRelayCacheOnce() {
        synchronized(lock) {
            if (cacheSet) return
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // again. The path is handed over either way.
            if (!relayDir.isDirectory && !relayDir.mkdirs() && !relayDir.isDirectory) {
                Log.w(TAG, "home: the door list's directory cannot be made; the bridge's own snapshot is used")
            }
            go.homeSetRelayCache(relayDir.path)
            // This is set only after homeSetRelayCache returns, so a call that throws is tried
            // again on the next resolve.
            cacheSet = true
        }
    }

    internal companion object {
        // The marker file inside relayDir whose modification time records the last refresh.
        private const val REFRESH_MARKER = ".refreshed"
        private const val DAY_MS: Long = 86_400_000
        const val RELAY_DIR = "home-relays"
        private const val TAG = "ValsaLiaTunnel"
    }
}
