package com.valsalia.android.ui.sites

import com.valsalia.core.models.ResourceTarget
import java.time.Instant

/** A fetched target list, when it was fetched, and its version. */
data class CachedTargets(
    val targets: List<ResourceTarget>,
    val fetchedAt: Instant,
    val version: String?,
    /** The country Central saw the phone in when the list was fetched. */
    val country: String? = null,
) {
    // Prints each target as its id and key only, not the whole target.
    override fun toString(): String =
        "CachedTargets(targets=${targets.map { "#${it.targetID} ${it.key}" }}, " +
            "fetchedAt=$fetchedAt, version=$version, country=$country)"
}
