package com.valsalia.android.update

/** How an automatic update run ended. */
sealed interface AutoUpdateOutcome {
    data object HandedOver : AutoUpdateOutcome

    /** Holding what we have, for a reason the user can read back. */
    data class HeldBack(val verdict: AutoUpdateVerdict) : AutoUpdateOutcome

    data object NothingNew : AutoUpdateOutcome

    data object NeedsPerson : AutoUpdateOutcome

    data object FeedFailed : AutoUpdateOutcome
    data object NoVersion : AutoUpdateOutcome
    data class Failed(val status: Int) : AutoUpdateOutcome

    data object Mismatch : AutoUpdateOutcome

    /**
     * Carries an AutoUpdateVerdict like HeldBack does; its word gives the reason in readable form.
     */
    data class Skipped(val verdict: AutoUpdateVerdict) : AutoUpdateOutcome

    data object TakenOver : AutoUpdateOutcome

    data object DownloadFailed : AutoUpdateOutcome
}
