package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.ZrBottomSheet

/**
 * The sheet that asks for a locked node's password. [onSubmit] gets the password's bytes, which
 * the receiver clears, and a callback for the outcome: opened, or the words it was refused with,
 * shown under the field until the next try. The caller closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeNodePasswordSheet(
    nodeName: String,
    onSubmit: (ByteArray, (Boolean, String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var opening by remember { mutableStateOf(false) }
    var refusal by remember { mutableStateOf<String?>(null) }
    ZrBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(HomeWords.ENTER_PASSWORD, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(nodeName, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; refusal = null },
                modifier = Modifier.fillMaxWidth().testTag(HomeTags.PASSWORD_FIELD),
                placeholder = { Text(HomeWords.PASSWORD) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                isError = refusal != null,
                supportingText = refusal?.let { { Text(it) } },
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onDismiss, Modifier.testTag(HomeTags.PASSWORD_CANCEL)) { Text(HomeWords.CANCEL) }
                Button(
                    onClick = {
                        // The field empties at once; the typed text leaves only as bytes.
                        val typed = password.toByteArray(Charsets.UTF_8)
                        password = ""
                        opening = true
                        onSubmit(typed) { opened, said ->
                            opening = false
                            if (!opened) refusal = said
                        }
                    },
                    enabled = password.isNotEmpty() && !opening,
                    modifier = Modifier.testTag(HomeTags.PASSWORD_OPEN),
                ) { Text(if (opening) HomeWords.OPENING else HomeWords.OPEN) }
            }
            Text(
                HomeWords.PASSWORD_FOOTER,
                Modifier.testTag(HomeTags.PASSWORD_FOOTER),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}
