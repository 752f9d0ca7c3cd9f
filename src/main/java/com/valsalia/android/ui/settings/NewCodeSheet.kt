package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.secret.Secret
import com.valsalia.android.ui.secret.SecretCode
import com.valsalia.android.ui.secret.SecretTags
import com.valsalia.android.ui.secret.SecretWindowHost
import com.valsalia.android.ui.secret.signInMessage
import com.valsalia.android.ui.theme.ZrBottomSheet

/**
 * Bottom sheet that presents a newly created sign-in code inside the secret window
 * ([SecretWindowHost]) so the user can save it somewhere safe.
 *
 * The sheet cannot be swiped away, closed by back press or by tapping outside; only the
 * explicit done button closes it via [onDone].
 *
 * The whole sheet carries `testTagsAsResourceId` so UI tests can find [headerTag] and [doneTag].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewCodeSheet(
    code: Secret,
    onDone: () -> Unit,
    headerTag: String,
    doneTag: String,
    secretTags: SecretTags,
    title: String,
    explanation: String,
    onShare: ((String) -> Unit)? = null,
) {
    // Non-dismissible: confirmValueChange refuses the Hidden state, so a drag cannot hide the
    // sheet. shouldDismiss*=false additionally closes the back-press / outside-tap paths.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden },
    )
    val dismissProperties = ModalBottomSheetProperties(
        shouldDismissOnBackPress = false,
        shouldDismissOnClickOutside = false,
    )
    // onDismissRequest does nothing, so any dismiss request that reaches the sheet leaves it open
    // and only onDone can close it. There is no drag handle because a drag to Hidden is refused
    // anyway.
    ZrBottomSheet(
        onDismissRequest = {},
        sheetState = sheetState,
        properties = dismissProperties,
        dragHandle = null,
    ) {
        // The sheet content is rendered in the dedicated secret window.
        SecretWindowHost {
            // Setting testTagsAsResourceId on this outer column applies it to every tag below,
            // including doneTag, headerTag and secretTags. The column scrolls so the done button
            // and the code stay reachable when the fully expanded sheet is taller than the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { testTagsAsResourceId = true }
                    .verticalScroll(rememberScrollState())
                    .padding(top = 8.dp, bottom = 24.dp),
            ) {
                SheetBar(
                    title = title,
                    end = {
                        // Explicit dismissal: the only way out.
                        TextButton(onClick = onDone, modifier = Modifier.testTag(doneTag)) {
                            Text("Done")
                        }
                    },
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                ) {
                    // headerTag is placed on the explanation text, not on the title, so tests find
                    // the sheet through this text.
                    Text(
                        text = explanation,
                        modifier = Modifier
                            .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 12.dp)
                            .testTag(headerTag),
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )

                    SettingsCard {
                        // onShare is passed through as given, so it is null unless the caller
                        // supplies one.
                        SecretCode(
                            secret = code,
                            shareMessage = ::signInMessage,
                            tags = secretTags,
                            clipLabel = "ValsaLia code",
                            onShare = onShare,
                        )
                    }
                }
            }
        }
    }
}
