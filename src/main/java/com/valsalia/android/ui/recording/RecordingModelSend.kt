package com.valsalia.android.ui.recording

/** Calls [RecordingModel.sheetDismissed] on the given model. */
internal class RecordingModelSend(private val receiver: RecordingModel) : () -> Unit {
    /**
     * Lets the model's dismissal be passed wherever a plain () -> Unit is expected.
     */
    override fun invoke() = receiver.sheetDismissed()
}
