/*
 * Gives each test tag a name; the recording rail button, its caption and both alerts attach these
 * through Modifier.testTag.
 */
package com.valsalia.android.ui.recording

object RecordingTags {
    const val RAIL = "recording_rail"
    const val RAIL_CAPTION = "recording_rail_caption"
    const val ALERT = "recording_alert"
    const val ALERT_START = "recording_alert_start"
    const val ALERT_CANCEL = "recording_alert_cancel"
    const val UNNAMED = "recording_unnamed"
    const val UNNAMED_OK = "recording_unnamed_ok"
}
