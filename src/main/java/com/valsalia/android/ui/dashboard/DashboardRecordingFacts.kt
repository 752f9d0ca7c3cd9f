package com.valsalia.android.ui.dashboard

import com.valsalia.android.tunnel.TunnelRoadReading
import com.valsalia.android.ui.carry.CarryReading
import com.valsalia.android.ui.journal.JournalModel
import com.valsalia.android.ui.journal.ProcessJournal
import com.valsalia.android.ui.recording.RecordingFacts
import com.valsalia.android.ui.recording.RecordingProbeAddresses
import com.valsalia.android.ui.sites.SitesOpenModel
import com.valsalia.core.logic.ActivityLog
import com.valsalia.core.logic.ActivityLogExport
import java.time.Instant

/**
 * The recording's facts: the journal's entries, the device header, the network fingerprint, the
 * provider line (`null` while no ASN is known) and the addresses the site sweeps probed.
 */
class DashboardRecordingFacts(
    private val roads: TunnelRoadReading,
    private val carry: CarryReading,
    private val sites: SitesOpenModel,
) : RecordingFacts {
    /**
     * Reads the process-wide journal, so entries from every part of the app are included.
     */
    override fun tape(): List<ActivityLog.Entry> = ProcessJournal.entries()
    override fun deviceHeader(now: Instant): List<String> =
        ActivityLogExport.deviceHeader(now, JournalModel.provenance())
    override fun network(): String = roads.fingerprint()
    /**
     * An ASN of 64500 named "Example" gives "AS64500 Example". With no name the result is "AS64500
     * " with a trailing space.
     */
    override fun provider(): String? =
        carry.currentASN?.let { "AS$it ${carry.currentASName ?: ""}" }
    /**
     * Both the finished and the running sweeps are offered, and any that have not run yet are
     * dropped, so an empty list is possible.
     */
    override fun probeAddresses(since: Instant): Set<String> =
        RecordingProbeAddresses.of(
            listOfNotNull(sites.lastFinished, sites.sweep, sites.throughFinished, sites.throughSweep),
            since,
        )
}
