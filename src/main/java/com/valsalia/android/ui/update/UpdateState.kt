package com.valsalia.android.ui.update

import com.valsalia.core.logic.AndroidUpdateCheck

/** What the update row shows: nothing, or an offer on its way from the feed to the installer. */
sealed interface UpdateState {
    data object None : UpdateState
    data class Offered(val offer: AndroidUpdateCheck.Offer) : UpdateState
    data class NeedsPermission(val offer: AndroidUpdateCheck.Offer) : UpdateState

    /** [progress] runs from 0 to 1, null while the size is unknown. */
    data class Downloading(val offer: AndroidUpdateCheck.Offer, val progress: Float?) : UpdateState

    /** [confirming]: the system asks the person to confirm. */
    data class Installing(val offer: AndroidUpdateCheck.Offer, val confirming: Boolean = false) : UpdateState
    data class Failed(val offer: AndroidUpdateCheck.Offer, val why: FailReason) : UpdateState
}
