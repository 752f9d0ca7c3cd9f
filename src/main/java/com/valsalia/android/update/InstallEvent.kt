package com.valsalia.android.update

import android.content.Intent

/**
 * Outcomes of an install attempt, surfaced to the UI.
 */
sealed interface InstallEvent {
    /** Which attempt this outcome belongs to. */
    val attempt: Int

    /** The system needs a person to confirm; [intent] displays the dialog. */
    data class NeedsConfirmation(override val attempt: Int, val intent: Intent) : InstallEvent
    data class Succeeded(override val attempt: Int) : InstallEvent
    /**
     * [status] is a PackageInstaller status code; a quiet attempt, or one with no dialog to show,
     * fails with STATUS_PENDING_USER_ACTION.
     */
    data class Failed(override val attempt: Int, val status: Int) : InstallEvent

    /** The session was aborted before it finished. Not an error. */
    data class Aborted(override val attempt: Int) : InstallEvent

    /** A newer attempt now holds the install slot. */
    data class TakenOver(override val attempt: Int) : InstallEvent
}
