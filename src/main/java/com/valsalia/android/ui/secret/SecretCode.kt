package com.valsalia.android.ui.secret

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.util.Log
import android.view.View
import android.view.ViewParent
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import kotlinx.coroutines.delay
import kotlin.math.floor

/**
 * A fixed eight bullets whatever the code's length, so the mask gives no hint of it.
 */
const val SECRET_MASK = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"

/**
 * Remembers a [SecretRevealState] across recompositions.
 */
@Composable
fun rememberSecretRevealState(): SecretRevealState = remember { SecretRevealState() }

/**
 * For the code "AB12", the message begins "Your ValsaLia code: AB12." followed by the sign-in
 * hint.
 */
fun signInMessage(code: String): String =
    "Your ValsaLia code: " + code +
        ". Open the ValsaLia app and enter it under \u201cHave a code\u201d to sign in."

/**
 * An icon button drawing [icon] in the primary color, described by [description].
 */
@Composable
fun CodeGlyph(icon: Int, description: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = description },
    ) {
        Glyph(icon, null, tint = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Shows a one-time access code behind a mask, with controls to reveal, hide, copy and
 * share it.
 *
 * While the code is showing, the windows it is drawn through are made secure
 * ([SecureWindowWhile]). Copying puts the code on the clipboard marked as sensitive,
 * unless [onCopy] handles it; sharing hands the message built by [shareMessage] to
 * [onShare], or to the system share sheet when there is none.
 */
@Composable
fun SecretCode(
    secret: Secret,
    /** Builds the shared message from the revealed code. */
    shareMessage: (String) -> String,
    modifier: Modifier = Modifier,
    /** Reveal state, hoisted when more than this composable needs it. */
    state: SecretRevealState = rememberSecretRevealState(),
    /** Optional per-instance test-tag overrides; see [SecretTags]. */
    tags: SecretTags = SecretTags.Default,
    /** The label stamped on the clipboard entry. */
    clipLabel: String = "ValsaLia code",
    /** Whether the revealed code is also shown as a scannable square. */
    showsSquare: Boolean = true,
    /** Color of a frame drawn around the square; null draws none. */
    squareRing: Color? = null,
    /** Whether the share button is shown. */
    showsShare: Boolean = true,
    /** Handles copying instead of the clipboard when set. */
    onCopy: ((Secret) -> Unit)? = null,
    /** Handles the share message instead of the share sheet when set. */
    onShare: ((message: String) -> Unit)? = null,
) {
    val context = LocalContext.current

    // Called on every composition rather than inside the revealed branch, so the effect stays in
    // place and follows state.revealed as it flips.
    SecureWindowWhile(state.revealed)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!state.revealed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = SECRET_MASK,
                    modifier = Modifier
                        .weight(1f)
                        .testTag(tags.mask)
                        // The hidden code contributes nothing to the tree; a fixed
                        // description states the fact instead.
                        .semantics { contentDescription = "Code hidden" },
                    fontFamily = FontFamily.Monospace,
                    fontSize = 22.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(
                    onClick = state::show,
                    modifier = Modifier.testTag(tags.show),
                ) {
                    Text("Show")
                }
            }
        } else {
            // Counts copies; each one shows "Copied" for a moment, and a new tap restarts it.
            var copyAttempt by remember { mutableIntStateOf(0) }
            var done by remember { mutableStateOf(false) }
            // Keyed on the count, so a new tap cancels the running delay and starts a fresh 1.5 s.
            LaunchedEffect(copyAttempt) {
                // The first reveal starts at 0, so "Copied" is not shown before any copy. These
                // states live in the revealed branch, so hiding resets them.
                if (copyAttempt == 0) return@LaunchedEffect
                done = true
                delay(1_500)
                done = false
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = secret.reveal(),
                    modifier = Modifier
                        .weight(1f)
                        .testTag(tags.value),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 22.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TextButton(
                    onClick = state::hide,
                    modifier = Modifier.testTag(tags.hide),
                ) { Text("Hide") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                CodeGlyph(
                    icon = if (done) R.drawable.ic_ms_check else R.drawable.ic_ms_content_copy,
                    description = if (done) "Copied" else "Copy code",
                    modifier = Modifier.testTag(tags.copy),
                    onClick = {
                        if (onCopy != null) onCopy(secret) else copySecret(context, clipLabel, secret)
                        copyAttempt++
                    },
                )
                if (showsShare) {
                    CodeGlyph(
                        icon = R.drawable.ic_ms_ios_share,
                        description = "Share code",
                        modifier = Modifier.testTag(tags.share),
                        onClick = {
                            val message = shareMessage(secret.reveal())
                            if (onShare != null) onShare(message) else context.shareText(message)
                        },
                    )
                }
            }
            if (showsSquare) {
                Spacer(Modifier.height(8.dp))
                CodeSquare(secret, modifier = Modifier.testTag(tags.square), ring = squareRing)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Draws the code as a QR square with no margin of its own; draws nothing when the code
 * cannot be encoded.
 */
@Composable
fun CodeSquare(secret: Secret, modifier: Modifier = Modifier, ring: Color? = null) {
    val matrix = remember(secret) { codeSquareMatrix(secret.reveal()) } ?: return
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Order matters here. The ring and its padding sit outside the caller's modifier. Then
        // come the width cap, the square shape and the white fill. The inner 12 dp of white is the
        // only light border around the modules, because the matrix is built without a margin.
        Canvas(
            modifier = Modifier
                // A frame only when a ring color is given.
                .then(
                    if (ring != null) {
                        Modifier
                            .border(3.dp, ring, RoundedCornerShape(18.dp))
                            .padding(10.dp)
                    } else {
                        Modifier
                    },
                )
                .then(modifier)
                .widthIn(max = 220.dp)
                .fillMaxWidth()
                .aspectRatio(1f, matchHeightConstraintsFirst = false)
                .background(Color.White)
                .padding(12.dp),
        ) {
            // The QR matrix is square, so its width serves as the count on both axes.
            val n = matrix.width
            if (n == 0) return@Canvas
            // Whole-pixel modules keep the edges crisp; a canvas too small for them draws nothing.
            val module = (floor(minOf(size.width, size.height) / n))
            if (module < 1f) return@Canvas
            // The 11 px left over is split evenly, 5.5 px on each side.
            val left = (size.width - module * n) / 2f
            val top = (size.height - module * n) / 2f
            for (y in 0 until n) {
                for (x in 0 until n) {
                    if (matrix[x, y]) {
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset(left + x * module, top + y * module),
                            size = Size(module, module),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The code as a QR matrix without margin, or null when it cannot be encoded.
 */
fun codeSquareMatrix(code: String): BitMatrix? =
    try {
        // A requested size of 0 with margin 0 yields one matrix cell per module. The encoder
        // rejects empty contents with IllegalArgumentException, so an empty code also gives null.
        QRCodeWriter().encode(
            code,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 0,
            ),
        )
    } catch (e: WriterException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

/**
 * Puts the code on the clipboard, marked sensitive where the platform supports it.
 */
fun copySecret(context: Context, label: String, secret: Secret) {
    val clip = ClipData.newPlainText(label, secret.reveal())
    // The platform's sensitive marker (Android 13+): a hint to clipboard views, not a removal.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
    }
    // Without a clipboard service, the copy is only logged.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
        ?: Log.w(TAG, "no clipboard to copy a code to")
}

fun Context.shareText(text: String) = shareVia(
    this,
    Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    },
)

fun shareVia(context: Context, send: Intent) {
    // A null title leaves the chooser's heading to the system.
    val chooser = Intent.createChooser(send, null)
    // Without an activity to launch from, the chooser needs a task of its own.
    if (context.findActivity() == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // With nothing to handle the chooser, the tap just logs.
    try { context.startActivity(chooser) } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "no share sheet to hand a code to")
    }
}

/**
 * The window of the dialog this view sits in, or null outside a dialog.
 */
private fun View.dialogWindow(): Window? {
    (this as? DialogWindowProvider)?.let { return it.window }
    // The view itself is checked first, then each ancestor in turn, so the nearest dialog wins.
    var p: ViewParent? = parent
    while (p != null) {
        (p as? DialogWindowProvider)?.let { return it.window }
        p = p.parent
    }
    return null
}

/**
 * Views of the windows that opened the current one, oldest first, supplied by
 * [SecretWindowHost].
 */
private val LocalSecretWindowHosts = staticCompositionLocalOf { listOf<View>() }

/**
 * Holds [SecureWindow] on every window the code is seen through while [active].
 */
@Composable
fun SecureWindowWhile(active: Boolean) {
    val view = LocalView.current
    val openers = LocalSecretWindowHosts.current
    // Any change to these keys disposes the previous effect, releasing what it held, before
    // acquiring again. Hiding the code therefore releases every window.
    DisposableEffect(active, view, openers) {
        val windows = if (active) {
            // The view's own window first, then its openers newest first, then the activity's.
            windowsOnTheWay(view.dialogWindow(), openers.map { it.dialogWindow() }, view.context.findActivity()?.window)
        } else {
            emptyList()
        }
        // Nothing to secure is worth a warning, not a crash.
        if (active && windows.isEmpty()) {
            Log.w(TAG, "a secret is on screen with no window to make secure")
        }
        // Acquires run outermost first (activity, then the oldest opener through to the view's own
        // window), and the release below runs in the exact reverse order. The list is captured in
        // this effect, so the release touches the same windows even if the view or its openers
        // have changed since.
        windows.asReversed().forEach(SecureWindow::acquire)
        onDispose { windows.forEach(SecureWindow::release) }
    }
}

/**
 * Passes the view this content is drawn into on to whatever opens a window of its own
 * inside [content].
 *
 * Stacked rather than replaced: each level adds its view to the ones above it.
 */
@Composable
fun SecretWindowHost(content: @Composable () -> Unit) {
    val view = LocalView.current
    val above = LocalSecretWindowHosts.current
    // Keyed so the list keeps its identity across recompositions. A fresh list each time would
    // change the openers key in SecureWindowWhile and release and reacquire every window.
    val hosts = remember(above, view) { above + view }
    CompositionLocalProvider(LocalSecretWindowHosts provides hosts, content = content)
}

/**
 * With own = A, hosts = [B, C] and activity = D, the result is [A, C, B, D]. Nulls are dropped,
 * and a window reached twice, such as an opener in the same dialog, appears once, so it is
 * acquired and released once.
 */
fun <W : Any> windowsOnTheWay(own: W?, hosts: List<W?>, activity: W?): List<W> =
    listOf(own).plus(hosts.asReversed()).plus(activity).filterNotNull().distinct()

private fun Context.findActivity(): Activity? {
    var c = this
    // Unwraps wrapper layers until an Activity is found. An application context ends the chain and
    // gives null.
    while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
    return null
}

private const val TAG = "ValsaLiaUI"

/**
 * The RowScope receiver means these labels can only be placed inside row content.
 */
@Composable
private fun RowScope.ShowLabel() {
    Text("Show")
}

@Composable
private fun RowScope.HideLabel() {
    Text("Hide")
}
