package com.valsalia.android.ui.recording

/** Forgets the recording under the given epoch. */
internal suspend fun signedOutForget(model: RecordingModel, epoch: Double) {
    // Any failure in forget reaches the caller, because nothing here catches it.
    model.forget(epoch)
}
