package com.valsalia.android.ui.recording

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.valsalia.android.R
import com.valsalia.android.ui.brand.RailGlyph
import com.valsalia.android.ui.journal.LogSendSheet
import com.valsalia.android.ui.theme.ZrPalette

/** The rail's record control (testTag "recording_rail"): the label is the
 *  act's name, the glyph is Material's radio button, and while recording the
 *  caption below the glyph shows the seconds left. */
@Composable
fun RecordRailButton(model: RecordingModel) {
    // Read once so the content description, red tint and seconds caption always agree on the same
    // state.
    val recording = model.isRecording
    // The same press both starts and stops; only the description tells which act the next press
    // is.
    RailGlyph(
        id = R.drawable.ic_ms_radio_button_checked,
        title = if (recording) RecordingWords.RAIL_STOP else RecordingWords.RAIL_RECORD,
        onClick = model::press,
        modifier = Modifier.testTag(RecordingTags.RAIL),
        enabled = model.phase !is RecordingModel.Phase.Finishing, // disabled while the recording is finishing
        tint = if (recording) ZrPalette.current.red else null,
        caption = if (recording) "${model.secondsLeft}" else null,
        captionTag = RecordingTags.RAIL_CAPTION,
    )
}

/** The consent alert, and the refusal shown when the account is not known
 *  ([RecordingModel.unnamedAsked]). */
@Composable
fun RecordingConsentAlert(model: RecordingModel) {
    // Checked apart from consent, so if both flags are set both alerts are composed.
    if (model.unnamedAsked) {
        // Back, outside tap and OK all call dismissUnnamed, so every way out clears the refusal.
        AlertDialog(
            onDismissRequest = model::dismissUnnamed,
            confirmButton = {
                TextButton(onClick = model::dismissUnnamed, modifier = Modifier.testTag(RecordingTags.UNNAMED_OK)) {
                    Text(RecordingWords.UNNAMED_OK)
                }
            },
            title = { Text(RecordingWords.UNNAMED_TITLE) },
            text = { Text(RecordingWords.UNNAMED_MESSAGE) },
            modifier = Modifier.testTag(RecordingTags.UNNAMED),
        )
    }
    // Nothing below is composed unless consent is being asked.
    if (!model.consentAsked) return
    // Back or an outside tap counts as a decline, the same as Cancel.
    AlertDialog(
        onDismissRequest = model::declineConsent,
        confirmButton = {
            TextButton(onClick = model::consent, modifier = Modifier.testTag(RecordingTags.ALERT_START)) {
                Text(RecordingWords.ALERT_START)
            }
        },
        dismissButton = {
            TextButton(onClick = model::declineConsent, modifier = Modifier.testTag(RecordingTags.ALERT_CANCEL)) {
                Text(RecordingWords.ALERT_CANCEL)
            }
        },
        title = { Text(RecordingWords.ALERT_TITLE) },
        text = { Text(RecordingWords.ALERT_MESSAGE) },
        modifier = Modifier.testTag(RecordingTags.ALERT),
    )
}

/** Mounts the finalisation sheet while it is shown, and nothing otherwise. */
@Composable
fun RecordingSendSheet(model: RecordingModel) {
    // Leaving composition discards anything the sheet remembers, so reopening starts it fresh.
    if (model.send.shown) LogSendSheet(model.send)
}
