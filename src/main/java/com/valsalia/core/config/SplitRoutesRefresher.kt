package com.valsalia.core.config

import java.time.Instant

/**
 * The background refresh policy for the Russia list, kept apart from any scheduler so the
 * "should we refresh, and did we stamp?" seam takes an injectable clock.
 *
 * Fetches only when due, passes the last-known cached `version` to the fetch, persists a fresh
 * list, and stamps `splitRoutesLastFetched` whenever the fetch returns (a fresh list or `null`) so
 * an endpoint that keeps returning nothing backs off to the refresh interval.
 */
object SplitRoutesRefresher {

    /**
     * Runs one refresh cycle.
     * @param store reads/writes the `splitRoutesLastFetched` stamp.
     * @param cache the on-disk list; its version is passed to [fetch], a fresh list saved into it.
     * @param now the injectable clock.
     * @param fetch performs the fetch given the last-known version; returns a new [SplitRoutes],
     *   or `null` when there is nothing new.
     * @return the fresh list when one was fetched, else `null`.
     */
    suspend fun refreshIfDue(
        store: SplitRoutesStamp,
        cache: SplitRoutesStore?,
        now: Instant,
        fetch: suspend (etag: String?) -> SplitRoutes?,
    ): SplitRoutes? {
        // When not due, nothing is read, fetched or stamped, and the caller gets null just as for
        // an empty fetch.
        if (!SplitRoutesStore.shouldRefresh(store.splitRoutesLastFetched, now)) return null

        // A null cache, or a missing or corrupt file, gives the fetch no version to send.
        val etag = cache?.load()?.version
        val fresh = fetch(etag)
        if (fresh != null && cache != null) cache.save(fresh)
        // Stamped even when the fetch returns null, but if fetch or save throws this line is
        // skipped, so the next cycle retries.
        store.splitRoutesLastFetched = now
        return fresh
    }
}
