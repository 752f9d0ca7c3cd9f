package com.valsalia.android.ui.dashboard

import com.valsalia.android.ui.recording.RecordingModel
import com.valsalia.android.ui.sites.SitesOpenModel

/**
 * Pauses the site sweeps while a recording runs and resumes them once it has finished.
 */
class DashboardRecordingChecks(private val sites: SitesOpenModel) : RecordingModel.Checks {
    /**
     * Cancels the site sweeps so they do not run alongside the recording.
     */
    override fun recordingStarted() = sites.cancelForRecording()
    /**
     * Sweeps resume only once the finishing step has ended, not as soon as the recording stops.
     */
    override fun finishEnded() = sites.resumeAfterRecording()
}
