/*
 * Builds the invite-sharing screen and the send intent behind it. ShareBody reads a ShareModel and
 * puts one of four things in its card: the minted invite, an unavailable notice, an error with a
 * retry row, or a spinner. With a code present, InviteCode shows the square, the revealed code
 * with a copy glyph, and a send button. Pressing send hands model.onShare a callback that turns
 * the text and square file it receives into an ACTION_SEND intent through inviteShareIntent. That
 * intent goes to the caller's onShareIntent when one is given, otherwise to shareVia.
 */
package com.valsalia.android.ui.settings

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.valsalia.android.R
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.secret.CodeGlyph
import com.valsalia.android.ui.secret.CodeSquare
import com.valsalia.android.ui.secret.Secret
import com.valsalia.android.ui.secret.copySecret
import com.valsalia.android.ui.secret.shareVia
import java.io.File
import kotlinx.coroutines.delay

const val SHARE_PREVIEW_TITLE = "ValsaLia invite code"

/**
 * Appended to the package name to form the FileProvider authority, so it must match the authority
 * the provider is registered under, or getUriForFile throws and the share falls back to text only.
 */
const val SHARE_AUTHORITY = ".share"
const val SHARE_SEND = "Send invite"
const val SHARE_CLIP_LABEL = "ValsaLia invite code"
const val SHARE_FOOTER = "The invite works for a year or a hundred sign-ups, whichever comes first."

/**
 * Open the system share sheet on the invite.
 *
 * The invite leaves as an image, served through FileProvider and referenced by
 * content URI, never a path. The code travels with it as text for anywhere that
 * will not take an image.
 */
internal fun inviteShareIntent(context: Context, code: String, square: File?): Intent {
    val send = Intent(Intent.ACTION_SEND)
    // A null square, or any failure to get a URI for it, leaves stream null, and the intent goes
    // out as plain text.
    val stream = square?.let {
        try {
            // FileProvider rejects files outside its configured paths by throwing. The catch turns
            // that into a null stream rather than failing the share.
            FileProvider.getUriForFile(context, "${context.packageName}$SHARE_AUTHORITY", it)
        } catch (e: Exception) {
            // Marker and class only — the message of a file-path failure names the file.
            Log.w("ValsaLiaUI", "share: the invite's square could not be served (${e.javaClass.simpleName})")
            null
        }
    }
    if (stream != null) {
        send.type = "image/png"
        send.putExtra(Intent.EXTRA_STREAM, stream)
        // The URI also goes into clipData alongside EXTRA_STREAM, so the read grant from the flag
        // below covers the app the user picks.
        send.clipData = ClipData.newUri(context.contentResolver, SHARE_CLIP_LABEL, stream)
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        send.type = "text/plain"
    }
    // Added in both branches, so a text-only target still receives the code when the image is
    // attached.
    send.putExtra(Intent.EXTRA_TEXT, shareMessage(code))
    send.putExtra(Intent.EXTRA_TITLE, SHARE_PREVIEW_TITLE)
    return send
}

/**
 * The SHARE CODE screen — one inset group: the audience band, the card holding
 * the invite, the explanation, and the steps.
 */
@Composable
internal fun ShareBody(
    model: ShareModel,
    onShareIntent: ((Intent) -> Unit)?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Fixed to SomeoneElse here, and InviteCode fixes the same value, so the title, band, caption,
    // button and steps all describe sharing with another person.
    val audience = CodeAudience.SomeoneElse

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp + floatingBarClearance()),
    ) {
        PageTopBar(
            title = audience.screenTitle,
            backTag = "share-back",
            onBack = onBack,
            titleTag = "share-title",
        )
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            CodeBand(audience = audience, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(20.dp))
            SettingsCard {
                // Copying the model's properties into locals lets the when branches use them as
                // non-null values, for example error as a String in the Text below.
                val code = model.code
                val error = model.errorMessage
                // Branch order decides what shows when several states hold at once. A code always
                // wins, even with an error set. unavailable is checked before error. The spinner
                // appears only when there is no code, the account is not unavailable, and there is
                // no error.
                when {
                    // The secret IS the invite.
                    code != null -> InviteCode(
                        secret = code,
                        onSend = { dispatch -> model.onShare { text, square -> dispatch(inviteShareIntent(context, text, square)) } },
                        onShareIntent = onShareIntent,
                    )
                    // No invite and nothing went wrong — this account cannot mint one at all.
                    model.unavailable -> Text(
                        "Inviting isn't available on this account right now.",
                        modifier = Modifier.padding(16.dp).testTag("share-unavailable"),
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    error != null -> {
                        // The card's own voice — error tinted — then exactly
                        // one way forward.
                        Text(
                            error,
                            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 8.dp).testTag("share-error"),
                            fontSize = 15.sp,
                            color = MaterialTheme.colorScheme.error,
                        )
                        RowDivider(16.dp)
                        // Disabled while model.minting is true, so the retry cannot be pressed
                        // again while a mint is already underway.
                        ActionRow(
                            title = "Try again",
                            tag = "share-try-again",
                            enabled = !model.minting,
                            onClick = model::onTryAgain,
                        )
                    }
                    // Minting with nothing to show yet.
                    else -> Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp).testTag("share-loading"),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp)
                    }
                }
            }
            Footer(SHARE_FOOTER, "share-footer")
            Spacer(Modifier.height(20.dp))
            CodeSteps(audience)
        }
    }
}

/**
 * The minted invite: the audience caption, the square, the code row beneath it,
 * then the one action — an [AudienceButton].
 */
@Composable
private fun InviteCode(
    secret: Secret,
    onSend: ((Intent) -> Unit) -> Unit,
    onShareIntent: ((Intent) -> Unit)?,
) {
    val context = LocalContext.current
    val audience = CodeAudience.SomeoneElse
    // The counter comes from the click and is the side-effect key, so a second
    // copy restarts the timer.
    var copies by remember { mutableIntStateOf(0) }
    var showingCopied by remember { mutableStateOf(false) }
    // Keyed on the copy counter, so each click cancels the running coroutine and starts over.
    // Copying at 0s and again at 1s keeps the check icon until 2.5s. The zero guard stops the
    // first composition from showing "Copied" before any click.
    LaunchedEffect(copies) {
        if (copies == 0) return@LaunchedEffect
        showingCopied = true
        delay(1_500)
        showingCopied = false
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        AudienceCaption(audience)
        Spacer(Modifier.height(12.dp))
        CodeSquare(
            secret,
            Modifier.testTag("share-code-square"),
            audience.fill,
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                // The one sanctioned reveal on this screen — the code IS what is
                // being shared.
                secret.reveal(),
                modifier = Modifier.weight(1f).testTag("share-code-value"),
                fontFamily = FontFamily.Monospace,
                fontSize = 22.sp,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The icon and its content description change together from showingCopied, so the
            // check and the spoken "Copied" never disagree.
            CodeGlyph(
                icon = if (showingCopied) R.drawable.ic_ms_check else R.drawable.ic_ms_content_copy,
                description = if (showingCopied) "Copied" else "Copy code",
                modifier = Modifier.testTag("share-code-copy"),
                onClick = {
                    copySecret(context, SHARE_CLIP_LABEL, secret)
                    copies++
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        AudienceButton(
            title = SHARE_SEND,
            icon = R.drawable.ic_ms_ios_share,
            audience = audience,
            tag = "share-send",
            onClick = { onSend { send -> onShareIntent?.invoke(send) ?: shareVia(context, send) } },
        )
    }
}
