package com.valsalia.android.ui.recording

/**
 * Decide the epoch the sign-out stands behind: the mark's epoch when it can be read, else [shown].
 *
 * When the mark has an epoch its notice is claimed; the mark is then cleared either way. With no
 * epoch at all the model forgets without one.
 */
internal suspend fun signedOutEpoch(model: RecordingModel, shown: Double?): Double? {
    val queued = runCatching { model.files.markEpoch() }.getOrNull()
    if (queued != null) {
        // The claim's result is discarded, and a throwing claim is ignored.
        runCatching { model.notices.claim(queued) }
    }
    runCatching { model.files.clearMark() }
    // A readable mark wins over shown, so mark 5.0 with shown 3.0 returns 5.0.
    val held = queued ?: shown
    if (held == null) {
        model.forget(null)
    }
    return held
}
