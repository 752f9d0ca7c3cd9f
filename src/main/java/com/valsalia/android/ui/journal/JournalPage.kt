package com.valsalia.android.ui.journal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.brand.RailGlyph
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.secret.shareVia
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.screenGround
import com.valsalia.core.logic.ActivityLog
import java.io.File

/** The rail glyph that opens the log, tinted orange when [otherVpn] is set. */
@Composable
fun JournalRailButton(onOpen: () -> Unit, otherVpn: Boolean = false) =
    RailGlyph(
        id = R.drawable.ic_ms_list_alt,
        title = "Log",
        onClick = onOpen,
        modifier = Modifier.testTag("rail-log"),
        tint = if (otherVpn) ZrPalette.current.orange else null,
    )

/**
 * The whole log page. Back returns to the page beneath; the bar holds send, share/copy, refresh
 * and clear.
 *
 * Reading runs while the page is seen; leaving it calls [JournalModel.left].
 */
@Composable
internal fun JournalPage(
    model: JournalModel,
    onBack: () -> Unit,
    onShareIntent: ((Intent) -> Unit)? = null,
    onCopy: ((String) -> Unit)? = null,
) {
    // Captured here for the share and copy fallbacks, which run outside composition.
    val context = LocalContext.current

    // Re-read every time the page is entered.
    LaunchedEffect(model) { model.refresh() }
    // Runs when the page leaves composition, or when a different model is passed in. It balances
    // the refresh above, so reading stops once the page is no longer seen.
    DisposableEffect(model) { onDispose { model.left() } }

    val lines = model.entries

    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenGround(ZrPalette.current.background)
            .testTag("log-page"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTopBar(title = "Log", backTag = "log-back", onBack = onBack) {
            // Send to developers — only shown when there is a sending model.
            model.sending?.let { sending ->
                BarGlyph(
                    id = R.drawable.ic_ms_send,
                    words = "Send the log to ValsaLia, with a note",
                    tag = "log-send",
                    onClick = sending::open,
                )
            }
            BarGlyph(
                id = R.drawable.ic_ms_ios_share,
                words = "Share or copy the log",
                tag = "log-share",
                onClick = model::openShare,
            )
            BarGlyph(
                id = R.drawable.ic_ms_refresh,
                words = "Re-read the log",
                tag = "log-refresh",
                onClick = model::refresh,
            )
            BarGlyph(
                id = R.drawable.ic_ms_delete,
                words = "Clear the log",
                tag = "log-clear",
                tint = MaterialTheme.colorScheme.error,
                onClick = model::clear,
            )
        }

        // Monospaced and small, with the timestamps, sources and repeats laid out in their own
        // columns. The lines are selectable.
        val rows = rememberLazyListState()
        // Keyed on the count only, so the list jumps to the newest line whenever lines are added
        // or removed. A line whose text or repeat count changes in place, with the count
        // unchanged, leaves the scroll where it is.
        LaunchedEffect(lines.size) {
            // lastIndex is -1 for an empty list, so scrolling is skipped until there is at least
            // one line.
            if (lines.isNotEmpty()) {
                rows.scrollToItem(lines.lastIndex)
            }
        }
        SelectionContainer(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("log-list"),
                state = rows,
                // The floating bar overlays the list's lower edge: clear it, or the newest lines
                // are what scrolls out of reach.
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 8.dp,
                    end = 16.dp,
                    bottom = 8.dp + floatingBarClearance(),
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The empty message waits for the first read to finish. Before that, an empty list
                // means "not read yet", not "nothing logged", and showing it would flash a false
                // empty state.
                if (lines.isEmpty() && model.read) {
                    item(content = JournalPageSingletons.emptyItem)
                }
                itemsIndexed(lines) { index, entry ->
                    Column {
                        // The day header goes inside the same item as its line, so it scrolls and
                        // is indexed together with that line.
                        if (JournalWords.opensADay(lines, index)) Day(index, entry)
                        Line(index, entry)
                    }
                }
            }
        }
    }

    // The sheets are drawn after the page's Column, so they compose on top of it rather than
    // inside the list.
    model.sending?.let { sending ->
        if (sending.shown) LogSendSheet(sending)
    }
    if (model.sharing) {
        // Share and copy go through the model, which builds the file or text. A callback passed by
        // the caller takes the result when present. Otherwise the system share sheet or clipboard
        // is used directly.
        LogShareSheet(
            model = model,
            onShare = {
                model.share(
                    serve = { journalShareIntent(context, it) },
                    send = { send, _ ->
                        if (onShareIntent != null) onShareIntent(send) else shareVia(context, send)
                    },
                )
            },
            onCopy = {
                model.copy { text ->
                    if (onCopy != null) onCopy(text) else copyLog(context, text)
                }
            },
        )
    }
}

/**
 * The day a run of lines was written, shown above the first line of each day. A quiet, separated
 * line so it scans like a header.
 */
@Composable
private fun Day(index: Int, entry: ActivityLog.Entry) =
    Text(
        text = JournalWords.day(entry.at),
        modifier = Modifier
            // The first day has nothing above it to separate it from; every later one gets air.
            .padding(top = if (index == 0) 0.dp else 8.dp, bottom = 2.dp)
            .testTag(JournalTags.day(index)),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )

/** A bar glyph — a bare icon with a label, as every glyph in the bar is. */
@Composable
private fun BarGlyph(
    id: Int,
    words: String,
    tag: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit,
) = IconButton(onClick = onClick, modifier = Modifier.testTag(tag)) {
    Glyph(id, words, tint = tint)
}

/** One line: time, source, text and repeat count. */
@Composable
private fun Line(index: Int, entry: ActivityLog.Entry) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(JournalTags.row(index)),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = JournalWords.stamp(entry.at),
            modifier = Modifier.testTag(JournalTags.time(index)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        // The source's tag, tinted by source.
        Text(
            text = entry.source.tag,
            modifier = Modifier
                .width(26.dp)
                .testTag(JournalTags.source(index)),
            color = tint(entry.source),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Weight takes the width left after the stamp, tag and count, so long text wraps within
        // its column instead of pushing the repeat count off the row.
        Text(
            text = entry.text,
            modifier = Modifier
                .weight(1f)
                .testTag(JournalTags.text(index)),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        // A null result means there is no count worth showing, and the row then ends with the
        // text.
        JournalWords.repeats(entry.repeats)?.let { count ->
            Text(
                text = count,
                modifier = Modifier.testTag(JournalTags.repeats(index)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * The when is exhaustive over Source, so adding a source will not compile until it is given a tint
 * here.
 */
@Composable
private fun tint(source: ActivityLog.Source): Color =
    when (source) {
        ActivityLog.Source.App -> MaterialTheme.colorScheme.primary
        ActivityLog.Source.Tunnel -> ZrPalette.current.teal
    }

// ── the two things that reach the OS ──────────────────────────────────────────

/** The `ACTION_SEND` the sheet's Share hands its builder. */
fun journalShareIntent(context: Context, file: File): Intent {
    // The authority must match a FileProvider declared as "<package>.share". The file must sit
    // under one of that provider's configured paths, or this call throws instead of returning a
    // URI.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.share",
        file,
    )
    return Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The clip data lets the read grant reach the receiving app.
        clipData = ClipData.newUri(context.contentResolver, file.name, uri)
        // Without this flag the receiving app cannot open the content URI, and the share arrives
        // unreadable.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_TITLE, file.name)
    }
}

/** The whole log onto the clipboard — the Copy button. */
fun copyLog(context: Context, text: String) {
    // A missing clipboard service is treated as an error: this throws IllegalStateException rather
    // than silently dropping the copy.
    val clipboard = checkNotNull(context.getSystemService(ClipboardManager::class.java)) { "no clipboard" }
    clipboard.setPrimaryClip(ClipData.newPlainText("ValsaLia log", text))
}
