package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.valsalia.android.R
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.core.logic.OperatorPictureRows
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.OperatorPicture
import com.valsalia.core.models.Server

@Composable
private fun ColumnScope.ServerView(
    ask: OperatorPictureAsk,
    country: String?,
    currentASN: Long?,
    resolving: Boolean,
    providerName: String,
    servers: List<Server>,
    memory: Map<Long, NodeCarrySweep>,
    rtt: Map<Long, Int>,
    question: suspend (String, Long) -> OperatorPicture,
) {
    // Counts the retries; any value above zero asks the server again.
    var again by rememberSaveable { mutableIntStateOf(0) }
    var differs by rememberSaveable { mutableStateOf(false) }

    // Keying on again makes every retry bump relaunch the ask, and a change of network or country
    // starts a fresh one; refresh is set only after at least one retry.
    LaunchedEffect(currentASN, country, again) {
        // With either value missing nothing is asked, and the branches below show a note instead.
        val asn = currentASN ?: return@LaunchedEffect
        val cc = country ?: return@LaunchedEffect
        ask.ask(cc, asn, refresh = again > 0, question)
    }

    val picture = ask.picture
    val failure = ask.failure

    when {
        // Order matters: a missing country shows the spinner only while resolving is still
        // running, then falls through to the no-ask note.
        currentASN == null || (country == null && resolving) ->
            Note(
                "Finding out which network this is",
                "The picture is asked for by this network's operator, and it is not known yet.",
                spinner = true,
                onRetry = null,
            )
        country == null ->
            Note(
                "No picture from the server",
                "The server is not asked about this network: its country was not named at Central's own door.",
                spinner = false,
                onRetry = null,
            )
        // A picture is checked before failure, so when both are set the picture is shown and the
        // failure is not.
        picture != null -> {
            val sweep = memory[picture.asn]
            val rows = OperatorPictureRows.build(picture, servers, sweep, rtt)
            val name = CarryWords.providerLabel(picture.asn, providerName)
            when {
                rows.isEmpty() ->
                    Note(
                        "Nobody on this operator has measured yet",
                        CarryWords.nobody(name, picture.days),
                        spinner = false,
                        onRetry = { again++ },
                    )
                else -> {
                    val measured = sweep != null
                    // The tally counts every row, not just the ones left by the differs filter.
                    val wholeTally = OperatorPictureRows.tally(rows)
                    val fetchedAt = ask.askedAt
                    // The differs filter applies only when this operator has a sweep; without one
                    // the toggle changes nothing and all rows show.
                    val shown = if (differs && measured) rows.filter { it.differs } else rows
                    ServerHead(
                        picture = picture,
                        name = name,
                        tally = wholeTally,
                        enrolled = measured,
                        fetchedAt = fetchedAt,
                        diffsOnly = differs,
                        onToggleDiffs = { differs = it },
                        onAgain = { again++ },
                    )
                    ServerTableHeader()
                    // Rows are keyed by their id.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(bottom = floatingBarClearance()),
                    ) {
                        items(shown, key = { it.id }) { row -> PeerRow(row) }
                        // rows is non-empty here, so shown can only be empty when the differs
                        // filter removed every row.
                        if (shown.isEmpty()) {
                            item {
                                Text(
                                    modifier = Modifier.padding(14.dp),
                                    text = stringResource(R.string.carry_server_no_diffs),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontStyle = FontStyle.Italic,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Reached only when there is no picture, so a failure never hides one that is already
        // shown.
        failure != null ->
            Note(
                "No picture from the server",
                failure,
                spinner = false,
                onRetry = { again++ },
            )
        else ->
            // The request is in flight and nothing has come back yet.
            Note(
                "Asking the server",
                "What everybody on this operator measured.",
                spinner = true,
                onRetry = null,
            )
    }
}
