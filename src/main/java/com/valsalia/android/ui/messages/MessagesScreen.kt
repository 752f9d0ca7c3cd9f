package com.valsalia.android.ui.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.settings.RelativeAge
import com.valsalia.android.ui.settings.ServerDate
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.settings.RowDivider
import com.valsalia.android.ui.settings.SettingsCard
import com.valsalia.android.ui.theme.screenGround
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.core.models.UserMessage

/** The messages page: an inbox rendered in a card with rows separated by dividers,
 *  pull-to-refresh, and the empty / error / loading-only states. */
@Composable
fun MessagesScreen(model: MessagesModel) {
    // Reading these into locals lets the branches below smart-cast them to non-null.
    val messages = model.messages
    val error = model.error

    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenGround(ZrPalette.current.ground)
            .testTag("messages-page"),
    ) {
        PageTopBar("Messages", "messages-back", {}, false)

        // The spinner shows only for a reload over a list that is already loaded. While the first
        // load runs, messages is still null, so isRefreshing stays false.
        PullToRefreshBox(
            isRefreshing = model.loading && messages != null,
            onRefresh = model::refresh,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // PullToRefreshBox detects the pull through nested scrolling, so its content has to be
            // scrollable. Without verticalScroll, a drag would never reach it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    // Keeps the last card clear of the floating bar.
                    .padding(bottom = floatingBarClearance())
                    .testTag("messages-list"),
            ) {
                // The card shows the message rows (dividers between, none after the last), a line
                // when the inbox is empty, the error with no rows at all, or stays empty before
                // the first load.
                val inbox = messages
                // A loaded list outranks an error, so a failed refresh keeps the previous rows on
                // screen. The error text appears only when nothing has ever loaded.
                when {
                    inbox != null -> {
                        SettingsCard {
                            if (inbox.isEmpty()) {
                                Line(text = "Nothing here yet.", tag = "messages-empty")
                            } else {
                                // Row tags are keyed by position, not by message, so after a
                                // refresh a given tag points at whatever message now sits at that
                                // index.
                                inbox.forEachIndexed { index, message ->
                                    if (index > 0) RowDivider(16.dp)
                                    MessageRow(
                                        message,
                                        modifier = Modifier.testTag(MessagesTags.row(index)),
                                    )
                                }
                            }
                        }
                    }
                    error != null -> {
                        SettingsCard { Line(text = error, tag = "messages-error") }
                    }
                    else -> {
                        SettingsCard {
                            // Nothing loaded yet: the pull indicator owns the feedback.
                        }
                    }
                }
                // This gap sits inside the bottom clearance, so the card always ends 24.dp above
                // it.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun Line(text: String, tag: String) {
    Text(
        text = text,
        fontSize = 17.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(tag),
    )
}

/** A single message row — title (weight by read state), body, relative age. */
@Composable
private fun MessageRow(message: UserMessage, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            // Merge the row's descendants into one accessibility node.
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = message.title,
            fontSize = 17.sp,
            fontWeight = if (message.read) FontWeight.Normal else FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // An empty body leaves the Text out entirely. Otherwise spacedBy would still add a 2.dp
        // gap above a blank line.
        if (message.body.isNotEmpty()) {
            Text(
                text = message.body,
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The creation time, shown relative to now; left out when it doesn't parse.
        ServerDate.parse(message.createdAt)?.let { instant ->
            Text(
                text = RelativeAge.text(instant),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
