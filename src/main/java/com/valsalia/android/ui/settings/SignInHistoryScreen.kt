/*
 * Renders the sign-in history settings page from a SignInHistoryModel and sends user actions back
 * to it through callbacks. SignInHistoryScreen sets up a pull-to-refresh scrolling column with a
 * top bar. Below that it may show a keep-history switch card with its error and explainer footers,
 * and then HistorySection. HistorySection chooses between loaded history, an error message and a
 * spinner, in that order. Each SignInRow builds its title, detail line and age line from one
 * SignInEvent, and skips the detail or age line when there is nothing to show.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.theme.ZrSwitch
import com.valsalia.core.models.SignInEvent

/**
 * Sign-in history: a switch (when the model shows it) and the history below it. When on, it lists
 * the member's own sign-ins; when off it shows a single line in the same settings-card surface.
 * Pure-render: all state lives in [SignInHistoryModel].
 */
@Composable
fun SignInHistoryScreen(model: SignInHistoryModel, onBack: () -> Unit) {
    // onRefresh → model.reload(); the spinner shows only over already-loaded content (a missing
    // history handles the first load).
    PullToRefreshBox(
        isRefreshing = model.loading && model.history != null,
        onRefresh = model::reload,
        modifier = Modifier.fillMaxSize(),
    ) {
        // verticalScroll gives the pull-to-refresh box scrollable content to watch for the pull
        // gesture. The bottom padding from floatingBarClearance() keeps the last card from ending
        // flush at the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = floatingBarClearance()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageTopBar(title = SettingsPage.SignInHistory.title, backTag = "sign-ins-back", onBack = onBack)

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The switch, its footers and the spacer appear only when model.showsSwitch is
                // true; HistorySection renders either way.
                if (model.showsSwitch) {
                    SettingsCard {
                        // checked comes straight from model.loginHistoryEnabled, so the switch
                        // moves only when the model changes. The row is disabled while
                        // model.settingLoginHistory is true.
                        KeepHistoryRow(
                            checked = model.loginHistoryEnabled,
                            enabled = !model.settingLoginHistory,
                            onChange = model::onLoginHistoryToggled,
                        )
                    }
                    // The error footer appears only while loginHistoryError is non-null, and it
                    // sits above the explainer.
                    model.loginHistoryError?.let { Footer(text = it, tag = "sign-ins-switch-error", error = true) }
                    Footer(
                        text = "Keeps the last 20 sign-ins for each account in your family: time, internet address, " +
                            "app and device. Each person sees their own here. Off by default; turning it off deletes everyone's.",
                        tag = "sign-ins-explainer",
                    )
                    Spacer(Modifier.height(20.dp))
                }

                HistorySection(model)

                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun KeepHistoryRow(checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row one click target that is announced as a switch. On a tap it
    // calls onChange with the negation of checked, so tapping an on switch passes false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .testTag("sign-ins-switch")
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tile(R.drawable.ic_ms_schedule_fill, tileOrange)
        Spacer(Modifier.width(12.dp))
        Text(
            "Keep sign-in history",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
        )
        // The whole row toggles; the switch itself only displays the state.
        ZrSwitch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** The member's own sign-ins: off line and list, else the error, else a spinner. */
@Composable
private fun HistorySection(model: SignInHistoryModel) {
    // The model's values are read once into locals, so the branch test and the branch body use the
    // same snapshot.
    val history = model.history
    val error = model.error
    // Loaded history takes precedence over an error, so a failed reload still shows the last list.
    // The spinner appears only when both values are null.
    when {
        // There are three outcomes. Off with sign-ins gives the off card and the list. Off with
        // none gives only the off card. On with none gives the list card with its empty line.
        history != null -> {
            // The off line is its own one-row card, with the same surface and full width as the list.
            if (!history.enabled) {
                SettingsCard {
                    Text(
                        model.offText,
                        modifier = Modifier.padding(16.dp).testTag("sign-ins-off"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                }
                Spacer(Modifier.height(20.dp))
            }
            // The list card shows when there are sign-ins or history is on (then possibly empty).
            if (history.logins.isNotEmpty() || history.enabled) {
                SettingsCard {
                    // Dividers go only between rows, so three sign-ins get two dividers. Each
                    // row's tag comes from its index in logins.
                    history.logins.forEachIndexed { index, event ->
                        if (index > 0) RowDivider(16.dp)
                        SignInRow(event, SignInHistoryTags.row(index))
                    }
                    // Inside this card the check amounts to an empty list while history is on,
                    // because an off, empty history never reaches the card.
                    if (history.logins.isEmpty() && history.enabled) {
                        Text(
                            "No sign-ins yet.",
                            modifier = Modifier.padding(16.dp).testTag("sign-ins-empty"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }
        // The error is plain text with no card around it, inset slightly from the column edge.
        error != null -> Text(
            error,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp).testTag("sign-ins-error"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
        )
        // No history and no error yet: a spinner until the first response.
        else -> Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp).testTag("sign-ins-loading"),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp)
        }
    }
}

/** One sign-in: the device name, a small IP · client line and the relative time. */
@Composable
private fun SignInRow(event: SignInEvent, tag: String) {
    // mergeDescendants makes the title, details and age of one row a single accessibility node
    // that is read as one item.
    Column(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}
            .testTag(tag).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When deviceName is null, the title becomes "App" if isFromApp is true and "Browser"
        // otherwise.
        Text(
            event.deviceName ?: if (event.isFromApp) "App" else "Browser",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
        )
        // Empty parts are dropped before joining. An ip "A" with client "B" gives "A · B", an
        // empty ip gives just "B", and two empty parts give "" so the line below is skipped.
        val details = listOf(event.ip, event.client).filter { it.isNotEmpty() }.joinToString(" · ")
        if (details.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(
                details,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        // An unparseable timestamp shows no age line.
        ServerDate.parse(event.at)?.let { instant ->
            Spacer(Modifier.height(2.dp))
            // The age text is built from the instant parsed out of event.at; it shows only when
            // ServerDate.parse returned non-null.
            Text(
                RelativeAge.text(instant),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    }
}
