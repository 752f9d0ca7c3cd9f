package com.valsalia.android.splitroutes

import com.valsalia.android.central.CentralAccess
import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.config.SplitRoutesStamp
import com.valsalia.core.config.SplitRoutesStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the split-routes list on the device fresh: once a refresh is due by the stamp, Central is
 * asked for the list (with the stored list's version, so an unchanged list costs nothing), a new
 * list is saved and the fetch is stamped.
 */
class SplitRoutesLoader(
    private val store: SplitRoutesStore,
    private val mark: SplitRoutesStamp,
    private val central: CentralAccess,
    private val now: () -> Instant = Instant::now,
) {
    /** What one refresh came to. */
    sealed interface Outcome {
        /** A new list was fetched and saved. */
        data class Fetched(val routes: SplitRoutes) : Outcome

        /** Central answered a list without a version or groups; nothing was saved. */
        data object Unusable : Outcome

        /** The last fetch is recent: nothing was asked. */
        data object NotDue : Outcome

        /** Central has nothing newer than the stored list. */
        data object Unchanged : Outcome

        /** The fetch or the save failed; the next refresh asks again. */
        data class Failed(val error: Exception) : Outcome
    }

    suspend fun refresh(): Outcome {
        if (!SplitRoutesStore.shouldRefresh(mark.splitRoutesLastFetched, now())) return Outcome.NotDue
        return try {
            val known = withContext(Dispatchers.IO) { store.load() }
            val fetched = central.call { it.splitRoutes(known?.version) }
            val outcome = when {
                fetched == null -> Outcome.Unchanged
                fetched.version.isNullOrEmpty() || fetched.groups == null -> Outcome.Unusable
                else -> {
                    withContext(Dispatchers.IO) { store.save(fetched) }
                    Outcome.Fetched(fetched)
                }
            }
            // A failure above leaves the stamp, so the next refresh asks again.
            mark.splitRoutesLastFetched = now()
            outcome
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Outcome.Failed(e)
        }
    }
}
