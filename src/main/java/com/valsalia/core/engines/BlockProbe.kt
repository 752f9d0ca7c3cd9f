package com.valsalia.core.engines

import com.valsalia.core.models.BlockDiagnosis
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The inputs and the sequencing are pure; the probes themselves are supplied,
 * so this can be proved with fakes and run for real with the live ones.
 *
 *  - Every probe that comes back unreachable is tried once more; a lookup that
 *    gave no answer is tried once more as well.
 *  - All probes are started together; the address probe is only started when
 *    the path supports IPv4.
 *  - With no physical interface nothing is asked at all and every result is
 *    reported as inconclusive.
 */
class BlockProbe(
    lookup: suspend () -> BlockDiagnosis.Lookup,
    name: suspend () -> Pair<BlockDiagnosis.Reach, String>,
    address: suspend () -> Pair<BlockDiagnosis.Reach, String>,
    sibling: suspend () -> Pair<BlockDiagnosis.Reach, String>,
    control: suspend () -> Pair<BlockDiagnosis.Control, String>,
) {
    private val lookupFn: suspend () -> BlockDiagnosis.Lookup = lookup
    private val nameFn: suspend () -> Pair<BlockDiagnosis.Reach, String> = name
    private val addressFn: suspend () -> Pair<BlockDiagnosis.Reach, String> = address
    private val siblingFn: suspend () -> Pair<BlockDiagnosis.Reach, String> = sibling
    private val controlFn: suspend () -> Pair<BlockDiagnosis.Control, String> = control

    /**
     * name is copied unchanged into the last detail of the diagnosis. Left at its default, that
     * detail is empty.
     */
    data class Path(
        val hasPhysicalInterface: Boolean,
        val supportsIPv4: Boolean,
        val name: String = "",
    )

    suspend fun run(path: Path): BlockDiagnosis {
        /**
         * This returns before any probe starts, and path.name is left out of the details.
         */
        if (!path.hasPhysicalInterface) {
            return BlockDiagnosis(
                BlockDiagnosis.Control.NotAsked,
                BlockDiagnosis.Lookup.NoAnswer("no physical interface"),
                BlockDiagnosis.Reach.Inconclusive,
                BlockDiagnosis.Reach.Inconclusive,
                BlockDiagnosis.Reach.Inconclusive,
                BlockDiagnosis.Details(
                    "not asked",
                    "not asked",
                    "not asked",
                    "not asked",
                    "no path past the tunnel"
                )
            )
        }
        /**
         * coroutineScope returns only after every probe finishes. If one probe throws, the others
         * are cancelled and the exception reaches the caller.
         */
        return coroutineScope {
            val lookup      = async { twiceLookup(lookupFn) }
            val name        = async { twice(nameFn) }
            val sibling     = async { twice(siblingFn) }
            val control     = async { twiceControl(controlFn) }
            // Without IPv4 the address probe never runs. An already completed deferred stands in
            // for it, so the await below returns at once with an inconclusive result.
            val address: Deferred<Pair<BlockDiagnosis.Reach, String>> =
                if (path.supportsIPv4) async { twice(addressFn) }
                else CompletableDeferred(BlockDiagnosis.Reach.Inconclusive to "this network has no IPv4 — the address was not asked")
            // All probes were started above, so awaiting them in this fixed order does not add
            // their times together.
            val (nameReach, nameDetail) = name.await()
            val (addressReach, addressDetail) = address.await()
            val (siblingReach, siblingDetail) = sibling.await()
            val (controlResult, controlDetail) = control.await()
            val lookupResult = lookup.await()
            BlockDiagnosis(
                controlResult,
                lookupResult,
                nameReach,
                addressReach,
                siblingReach,
                BlockDiagnosis.Details(
                    nameDetail,
                    addressDetail,
                    siblingDetail,
                    controlDetail,
                    path.name
                )
            )
        }
    }

    private companion object {
        suspend fun twice(
            fn: suspend () -> Pair<BlockDiagnosis.Reach, String>,
        ): Pair<BlockDiagnosis.Reach, String> {
            val first = fn()
            // At most two calls. The second answer is kept even if it is still unreachable, and an
            // inconclusive first answer is never retried.
            return if (first.first == BlockDiagnosis.Reach.Unreachable) fn() else first
        }

        suspend fun twiceControl(
            fn: suspend () -> Pair<BlockDiagnosis.Control, String>,
        ): Pair<BlockDiagnosis.Control, String> {
            val first = fn()
            // Same rule as twice: only Unreachable earns the one extra call.
            return if (first.first == BlockDiagnosis.Control.Unreachable) fn() else first
        }

        // A probe that never answered gets the same second chance as the rest.
        suspend fun twiceLookup(fn: suspend () -> BlockDiagnosis.Lookup): BlockDiagnosis.Lookup {
            val first = fn()
            return if (first is BlockDiagnosis.Lookup.NoAnswer) fn() else first
        }
    }
}
