package com.valsalia.android.ui.recording

import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceSweep
import java.time.Instant

/**
 * The probe set: a fixed address always, plus every non-empty resolved
 * address from wire results measured at or after [since].
 */
object RecordingProbeAddresses {
    fun of(sweeps: List<ResourceSweep>, since: Instant): Set<String> {
        val recent = sweeps
            .flatMap { sweep -> sweep.wireResults }
            .filter { !it.measuredAt.isBefore(since) }
            .map { it.resolvedIP }
            .filter { it.isNotEmpty() }
        // The set drops duplicates, and the fixed address is present even with no sweeps.
        return buildSet {
            add("203.0.113.10")
            addAll(recent)
        }
    }
}
