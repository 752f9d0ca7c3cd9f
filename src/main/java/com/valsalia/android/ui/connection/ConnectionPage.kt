package com.valsalia.android.ui.connection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.routing.splitStateOf
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.settings.SectionTitle
import com.valsalia.android.ui.settings.SettingsCard
import com.valsalia.core.logic.TransportCapabilities

/**
 * The Connection page the rail opens: the status, the server and its routes, the split routing,
 * the fleet's row, and the steps of the last connect from [trace].
 */
@Composable
fun ConnectionPage(viewModel: AppViewModel, trace: ConnectTraceModel, onBack: () -> Unit) {
    val facts = ConnectionFacts.of(
        viewModel.tunnelState,
        viewModel.connectError,
        viewModel.tunnelFailureWatched,
        viewModel.shownServer,
        viewModel.shownHome,
        TransportCapabilities.thisBuild,
        splitStateOf(viewModel),
    )
    Column(Modifier.fillMaxSize().testTag(ConnectionPageTags.PAGE)) {
        PageTopBar(ConnectionWords.TITLE, ConnectionPageTags.BACK, onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                ConnectionWords.statusWord(facts.status),
                fontSize = 17.sp,
                color = if (facts.warning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.testTag(ConnectionPageTags.STATUS),
            )
            facts.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, modifier = Modifier.testTag(ConnectionPageTags.ERROR))
            }
            facts.fleetRow?.let { Text(it, fontSize = 14.sp, modifier = Modifier.testTag(ConnectionPageTags.FLEET_ROW)) }
            SectionTitle(ConnectionWords.SERVER)
            val server = facts.server
            if (server == null) {
                Text(ConnectionWords.NO_SERVER, fontSize = 14.sp, modifier = Modifier.testTag(ConnectionPageTags.NO_SERVER))
            } else {
                Rows(server)
            }
            if (facts.routes.isNotEmpty()) {
                SectionTitle(ConnectionWords.ROUTES)
                Rows(facts.routes)
            }
            SectionTitle(ConnectionWords.SPLIT_ROUTING)
            Rows(facts.split)
            facts.splitNote?.let {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.testTag(ConnectionPageTags.SPLIT_NOTE))
            }
            TraceSteps(trace.trace, ConnectionWords.LAST_CONNECT, trace.clock)
        }
    }
}

/** A card of label and value rows, each tagged by its key. */
@Composable
private fun Rows(rows: List<ConnectionFacts.Row>) {
    SettingsCard {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (row in rows) {
                Row(Modifier.fillMaxWidth().testTag(ConnectionPageTags.row(row.key))) {
                    Text(row.label, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        row.value,
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.End,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = if (row.mono) FontFamily.Monospace else null,
                    )
                }
            }
        }
    }
}
