/*
 * Draws the member settings page from the MemberModel's ui state, as one scrolling column of
 * sections that each get one slice of that state and call back into the model. MemberScreen
 * collects the state once and passes plain values down, while AccessSection and DeleteSection take
 * the model itself to wire switch and button callbacks straight to its handlers. A SecretReveal is
 * composed beside the page for as long as ui.newCode is non-null, and both of its exit callbacks
 * go to finishNewCode.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valsalia.android.R
import com.valsalia.android.ui.secret.SecretReveal

/**
 * The model defaults to viewModel(), so it belongs to the nearest ViewModelStoreOwner and is
 * shared across recompositions; onBack is only handed to the bar's back control.
 */
@Suppress("FunctionName")
@Composable
fun MemberScreen(
    onBack: () -> Unit,
    model: MemberModel = viewModel(),
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes while the screen is composed, so every new ui value recomposes the
    // screen from here down.
    val ui by model.ui.collectAsState()

    AppScreen(
        modifier = modifier,
        bar = {
            EditorBar(
                title = stringResource(R.string.member_title),
                onBack = onBack,
                testTag = MemberTags.TITLE,
                backTag = MemberTags.BACK,
            )
        },
    ) { innerPadding ->
        val scrollState = rememberScrollState()
        // verticalScroll sits before both paddings, so innerPadding and the 16 dp margin scroll
        // along with the sections.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            IdentitySection(member = ui.member)

            MembersActivitySection(devices = ui.devices)

            // With no member loaded, both switches show off through the false defaults.
            AccessSection(
                model = model,
                safe = ui.member?.isSafe ?: false,
                paused = ui.member?.isPaused ?: false,
            )

            ResetSection(
                resetting = ui.resetting,
                onResetClicked = model::onResetClicked,
                onResetConfirmed = { model.onResetConfirmed() },
                onResetDismissed = { model.onResetDismissed() },
            )

            // TrafficSection is composed only once a member is present, whereas IdentitySection is
            // handed the nullable member as it is.
            ui.member?.let { member ->
                TrafficSection(member = member)
            }

            // The draft lives in the model: each keystroke goes through onRenameChanged and comes
            // back as ui.renameDraft, so the field shows only what the model holds.
            RenameSection(
                value = ui.renameDraft,
                saving = ui.renaming,
                onValueChange = { value: String -> model.onRenameChanged(value) },
                onSave = { model.onRenameSaved() },
            )
            // ui.error is shown only inside this section, under the delete button.
            DeleteSection(
                model = model,
                deleting = ui.deleting,
                error = ui.error,
            )
        }
    }

    // Composed after AppScreen instead of inside the scrolling column, so it does not scroll with
    // the sections; reveal.instance is passed on as the reveal's instanceKey.
    ui.newCode?.let { reveal ->
        SecretReveal(
            code = reveal.code,
            stats = reveal.stats,
            onDone = { model.finishNewCode() },
            onSessionExit = { model.finishNewCode() },
            instanceKey = reveal.instance,
        )
    }
}

@Suppress("FunctionName")
@Composable
private fun AccessSection(
    model: MemberModel,
    safe: Boolean,
    paused: Boolean,
) {
    Section(title = stringResource(R.string.access_section)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label and hint the width that is left after the Switch is
            // measured, so long hint text cannot push the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.safe), fontWeight = FontWeight.Medium)
                // Holds the hint to the full width of the weighted column, which is the width its
                // auto-sizing fits into.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // The style size and the autoSize maximum are both bodySmall's size times the
                    // device_row_autosize dimension's raw value, and the minimum is bodySmall
                    // itself. For example, 12 sp with a factor of 1.25 starts at 15 sp and steps
                    // down no lower than 12 sp.
                    Text(
                        stringResource(R.string.safe_hint),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = MaterialTheme.typography.bodySmall.fontSize *
                                dimensionResource(R.dimen.device_row_autosize).value,
                            lineHeight = MaterialTheme.typography.bodySmall.lineHeight *
                                dimensionResource(R.dimen.device_row_autosize).value,
                            fontFamily = MaterialTheme.typography.bodySmall.fontFamily,
                        ),
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = MaterialTheme.typography.bodySmall.fontSize,
                            maxFontSize = MaterialTheme.typography.bodySmall.fontSize *
                                dimensionResource(R.dimen.device_row_autosize).value,
                        ),
                    )
                }
            }
            // checked comes only from the model's state, so the switch changes position only once
            // onSafeToggled leads to a new ui value.
            Switch(checked = safe, onCheckedChange = model::onSafeToggled)
        }
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.paused), fontWeight = FontWeight.Medium)
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        stringResource(R.string.paused_hint),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = MaterialTheme.typography.bodySmall.fontSize *
                                dimensionResource(R.dimen.device_row_autosize).value,
                            lineHeight = MaterialTheme.typography.bodySmall.lineHeight *
                                dimensionResource(R.dimen.device_row_autosize).value,
                            fontFamily = MaterialTheme.typography.bodySmall.fontFamily,
                        ),
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = MaterialTheme.typography.bodySmall.fontSize,
                            maxFontSize = MaterialTheme.typography.bodySmall.fontSize *
                                dimensionResource(R.dimen.device_row_autosize).value,
                        ),
                    )
                }
            }
            // Works like the safe switch, with onPausedToggled receiving the new value.
            Switch(checked = paused, onCheckedChange = model::onPausedToggled)
        }
    }
}

@Suppress("FunctionName")
@Composable
private fun DeleteSection(
    model: MemberModel,
    deleting: Boolean,
    error: String?,
) {
    Section(title = stringResource(R.string.danger_zone)) {
        Text(
            stringResource(R.string.delete_disclosure),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Disabled while a delete runs, so taps during that time never reach onDeleteClicked.
        OutlinedButton(
            onClick = model::onDeleteClicked,
            enabled = !deleting,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            modifier = Modifier
                .fillMaxWidth()
                .testTag(MemberTags.DELETE),
        ) {
            val label = if (deleting) {
                stringResource(R.string.deleting_account)
            } else {
                stringResource(R.string.delete_account)
            }
            // The label's tag follows the state: DELETING while a delete runs, otherwise the same
            // DELETE tag that the button carries.
            AutoSizeText(label, minFontSize = MaterialTheme.typography.labelLarge.fontSize, modifier = Modifier.testTag(if (deleting) MemberTags.DELETING else MemberTags.DELETE))
        }
        // Nothing is composed when there is no error, so the ERROR tag exists only while an error
        // is shown.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag(MemberTags.ERROR))
        }
    }
}
