package com.valsalia.android.ui.recording

import com.valsalia.core.logic.ActivityLog
import java.time.Instant

/**
 * What the device holds, for the recording builder to render.
 */
interface RecordingFacts {
    /** Device and app lines. */
    fun deviceHeader(now: Instant): List<String>

    /** The current network, described, or null. */
    fun network(): String?

    /** The activity tape. */
    fun tape(): List<ActivityLog.Entry>

    /** Addresses probed since the given instant. */
    fun probeAddresses(since: Instant): Set<String>

    /** The provider line, or null. */
    fun provider(): String?
}
