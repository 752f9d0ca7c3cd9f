package com.valsalia.android.ui.recording

/**
 * Claims the notice for [epoch], then clears the mark whatever the claim did.
 *
 * A claim that throws counts as not won; a failing clear is ignored.
 */
internal suspend fun claimedEpoch(model: RecordingModel, epoch: Double): Boolean {
    val won = runCatching { model.notices.claim(epoch) }.getOrDefault(false)
    // Runs after any claim outcome, and its own failure does not change the result.
    runCatching { model.files.clearMark() }
    return won
}
