package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.ui.CentralAccessBlocked
import com.valsalia.core.client.CentralClientError

/**
 * A user-facing sentence for a failure: friendly copy for the failures this knows how to
 * describe, [fallback] otherwise. No raw message or response body reaches the text.
 */
fun accountMessage(e: Exception, fallback: String): String = when (e) {
    is CentralClientError -> e.friendlyMessage()
    is CentralUnreachable -> "Can't reach ValsaLia. This network isn't answering yet. Check the " +
        "connection, then ask again."
    is CentralAccessBlocked -> "This device was signed out of your account, but its data could not " +
        "be removed from this phone yet. Trying again…"
    else -> fallback
}

/**
 * A short, safe failure word: the status code for a server error, the exception's class
 * name otherwise. Never the message or the response body.
 */
fun failureWord(e: Exception): String = when (e) {
    is CentralClientError.Server -> "Server ${e.statusCode}"
    else -> e::class.java.simpleName
}

/** Whether the failure is a server 404. */
fun CentralClientError.isMissingRoute(): Boolean =
    this is CentralClientError.Server && statusCode == 404

/**
 * A failure line and its retry button. The message is passed in by the caller.
 */
@Composable
fun RetryRow(
    message: String,
    messageTag: String,
    retryTag: String,
    onRetry: () -> Unit,
) {
    // The failure message sits on the left and Retry on the right, both centred on the same line.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message whatever width Retry leaves. A long message wraps onto more
        // lines, so the button is not pushed off the row.
        Text(
            text = message,
            modifier = Modifier.weight(1f).testTag(messageTag),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // The button only calls onRetry. Retrying and replacing the message are up to the caller.
        TextButton(onClick = onRetry, modifier = Modifier.testTag(retryTag)) { Text("Retry") }
    }
}
