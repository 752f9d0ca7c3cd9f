/*
 * Draws the account's own sign-in code screen from an AccountCodeModel, reading its flags on each
 * composition and sending taps back through the model's method references. The card shows one of
 * three states: unavailable with a retry, the code itself, or a spinner while there is no code
 * yet. Changing the code takes two steps: "New code" calls onNewCodeClicked, and the model must
 * then set confirmingRotate for RotateDialog to appear. Confirming or dismissing that dialog goes
 * back to the model. Tapping a signed-in device row only calls onOpenDevices.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.secret.SecretCode
import com.valsalia.android.ui.secret.signInMessage
import com.valsalia.core.models.DeviceListItem

/**
 * Your code — this account's own sign-in code. Changing it asks for confirmation first.
 */
@Composable
fun AccountCodeScreen(
    model: AccountCodeModel,
    onBack: () -> Unit,
    onOpenDevices: () -> Unit = {},
    onShare: ((String) -> Unit)? = null,
    showBack: Boolean = true,
    trailing: @Composable () -> Unit = {},
    /** Leaves out the caption of what this code does, where the page was reached by choosing it. */
    hideScopeNote: Boolean = false,
) {
    // The audience is fixed to Mine here, and it drives the band, the caption, the steps and the
    // ring colour passed to SecretCode.
    val audience = CodeAudience.Mine
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = floatingBarClearance()),
    ) {
        PageTopBar(
            title = SettingsPage.YourCode.title,
            backTag = "account-code-back",
            onBack = onBack,
            showBack = showBack,
            trailing = trailing,
        )

        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            CodeBand(audience)
            Spacer(Modifier.height(20.dp))

            SettingsCard {
                // The code is read into a local so the `code != null` branch can use it as
                // non-null without reading the model again.
                val code = model.code
                // The branches are checked in order, so an unavailable state wins even when a code
                // is set. The spinner shows only when the screen is not unavailable and the code
                // is null.
                when {
                    model.unavailable -> {
                        // The reason, when there is one, below the plain message.
                        Text(
                            text = "Your code can't be shown right now.",
                            modifier =
                                Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp)
                                    .testTag("account-code-unavailable"),
                            fontSize = 15.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // With a null reason, only the plain message is shown above the retry row.
                        model.unavailableReason?.let { reason ->
                            Text(
                                text = reason,
                                modifier =
                                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp)
                                        .testTag("account-code-reason"),
                                fontSize = 15.sp,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        RowDivider(16.dp)
                        // The retry row is disabled while model.loading is true, so it can't be
                        // pressed again until the model clears that flag.
                        ActionRow(
                            title = "Try again",
                            tag = "account-code-try-again",
                            enabled = !model.loading,
                            onClick = model::onTryAgain,
                        )
                    }
                    code != null -> {
                        // What this code does, above the digits.
                        if (!hideScopeNote) AudienceCaption(audience, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp))
                        // The message builder is passed as a function reference, and onShare is
                        // passed on as given, null included.
                        SecretCode(
                            secret = code,
                            shareMessage = ::signInMessage,
                            tags = AccountCodeTags.SECRET,
                            clipLabel = "ValsaLia code",
                            squareRing = audience.fill,
                            onShare = onShare,
                        )
                    }
                    else ->
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp).testTag("account-code-loading"),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp)
                        }
                }
            }

            Spacer(Modifier.height(20.dp))
            CodeSteps(audience)

            val devices = model.devices
            // The section needs both showsDevices and a non-null list. An empty list still draws
            // the title, an empty card and the footer.
            if (model.showsDevices && devices != null) {
                Spacer(Modifier.height(20.dp))
                SectionTitle("Already signed in", "account-code-signed-in")
                SettingsCard {
                    // A divider goes before every row but the first, so three devices give two
                    // dividers.
                    devices.forEachIndexed { i, item ->
                        if (i > 0) RowDivider()
                        SignedInRow(item, onOpenDevices)
                    }
                }
                Footer("Open one to rename it or sign it out.", "account-code-signed-in-footer")
            }

            // This uses the same test as the code branch above, so the "New code" action appears
            // only while a code is on screen.
            if (!model.unavailable && model.code != null) {
                Spacer(Modifier.height(20.dp))
                SettingsCard {
                    ActionRow(
                        title = if (model.rotating) "Changing…" else "New code",
                        tag = "account-code-new",
                        enabled = !model.rotating,
                        destructive = true,
                        onClick = model::onNewCodeClicked,
                    )
                }
                Footer(
                    "The old code stops working. Devices already signed in stay signed in.",
                    "account-code-new-footer",
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog sits outside the scrolling Column and is shown for as long as confirmingRotate
    // stays true, so the model must clear that flag in both of its handlers.
    if (model.confirmingRotate) {
        RotateDialog(model::onRotateConfirmed, model::onRotateDismissed)
    }
}

/** One row per signed-in device; tapping it only opens the devices page. */
@Composable
private fun SignedInRow(
    item: DeviceListItem,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the touch target, and each row
    // gets its own tag from the device id.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag(AccountCodeTags.signedIn(item.id))
                .padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the label fill the remaining width, which keeps the chevron at the end
        // of the row.
        DeviceLabel(item, Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        RowChevron()
    }
}

/** Confirmation before the code is changed. */
@Composable
private fun RotateDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog, the back button and Cancel all call onDismiss.
    // testTagsAsResourceId is set on the dialog so its button tags can be found as resource IDs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Change your code?") },
        text = { Text("The old code stops working. Devices already signed in stay signed in.") },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("account-code-rotate-confirm")) {
                Text("Change code")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("account-code-rotate-cancel")) {
                Text("Cancel")
            }
        },
        modifier = Modifier.semantics { testTagsAsResourceId = true },
    )
}
