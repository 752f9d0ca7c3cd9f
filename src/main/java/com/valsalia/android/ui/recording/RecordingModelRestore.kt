package com.valsalia.android.ui.recording

/** The mark's epoch and the recording's owner, as stored in the files. */
internal suspend fun restoreState(model: RecordingModel): Pair<Double, RecordingOwner> =
    model.files.markEpoch() to model.files.owner()
