package com.valsalia.android.ui.connection

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.Tone
import com.valsalia.android.ui.isWarning
import com.valsalia.android.ui.statusText
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.android.ui.session.FleetWords
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.ConnectionDetails
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.SplitRouting
import com.valsalia.core.logic.TransportCapabilities
import com.valsalia.core.models.Server

/**
 * Everything the Connection page shows, built from the tunnel state, the server and the split
 * routing state.
 */
internal data class ConnectionFacts(
    val status: ConnectionStatus,
    val error: String?,
    val server: List<Row>?,
    val routes: List<Row>,
    val split: List<Row>,
    /** Why split routing is inert, said only when no prefixes are loaded. */
    val splitNote: String?,
    /** The fleet row, when the tunnel reports fleet facts past their node. Null otherwise. */
    val fleetRow: String? = null,
    /** The tunnel state is a warning and no screen error is shown. */
    val warning: Boolean = false,
) {
    /**
     * key identifies the row apart from its label; rung rows get indexed keys such as "rung-0".
     */
    data class Row(val key: String, val label: String, val value: String, val mono: Boolean = false)

    internal companion object {
        /** The status for the rail's tone; a busy tunnel that is connected but waiting for a
         *  network reads as WaitingForNetwork. */
        internal fun statusFor(tone: Tone, state: TunnelState): ConnectionStatus = when (tone) {
            Tone.Up -> ConnectionStatus.Connected
            // Only a Connected state that waits for a network reads as WaitingForNetwork; a
            // Connecting state always reads as Connecting.
            Tone.Busy ->
                if ((state as? TunnelState.Connected)?.waitingForNetwork == true) {
                    ConnectionStatus.WaitingForNetwork
                } else {
                    ConnectionStatus.Connecting
                }
            Tone.Failed -> ConnectionStatus.Error
            // A Warning tone reads as Disconnected; the warning itself travels in the `warning`
            // field.
            Tone.Idle, Tone.Warning -> ConnectionStatus.Disconnected
        }

        /** Maps a fleet ladder word to a status, or null when the word has none. */
        internal fun statusOfTheLadder(word: String): ConnectionStatus? = when {
            "waiting for network" in word -> ConnectionStatus.WaitingForNetwork
            // These two need the exact word, while "waiting for network" matches anywhere in the
            // word.
            word == "testing" -> ConnectionStatus.Testing
            word == "reconnecting" -> ConnectionStatus.Reconnecting
            else -> null
        }

        fun of(
            state: TunnelState,
            screenError: String?,
            watched: Boolean,
            server: Server?,
            home: HomeSessionNaming.ShownHome?,
            capabilities: TransportCapabilities,
            split: SplitRouting.State,
        ): ConnectionFacts {
            // The ladder word applies only without a screen error and while the ladder has an orb;
            // otherwise the status comes from `statusText`'s tone.
            val ladder = if (screenError == null && FleetWords.orb(state) != null) FleetWords.status(state) else null
            // A ladder word with no status of its own falls back to the tone's status.
            val status = ladder?.let { statusOfTheLadder(it) }
                ?: statusFor(statusText(state, screenError, 0L, watched).tone, state)
            // First non-null wins: the screen error, then the Error state's text, then a
            // Disconnected reason; a blank reason gives null.
            val error = screenError
                ?: (state as? TunnelState.Error)?.text
                ?: (state as? TunnelState.Disconnected)?.reason?.takeIf { it.isNotBlank() }
            // A selected server wins over a home node; with neither, the server section is null.
            val serverRows = when {
                server != null -> buildList {
                    add(
                        Row(
                            "name",
                            ConnectionWords.NAME,
                            server.name,
                        ),
                    )
                    add(Row("location", ConnectionWords.LOCATION, server.location))
                    add(Row("endpoint", ConnectionWords.ENDPOINT, server.endpoint, mono = true))
                    add(Row("tunnel-ip", ConnectionWords.TUNNEL_IP, server.tunnelIP, mono = true))
                    server.awg?.let {
                        add(
                            Row(
                                "obfuscation",
                                ConnectionWords.OBFUSCATION,
                                ConnectionWords.obfuscation(it.generation),
                            ),
                        )
                    }
                }
                // With no server selected, a home node is shown by its name.
                home != null -> listOf(
                    Row("name", ConnectionWords.NAME, HomeSessionNaming.title(home.name)),
                    Row("location", ConnectionWords.LOCATION, ConnectionWords.HOME_NODE),
                )
                else -> null
            }

            // The road for the rungs: the connected road for this server, or, while connecting
            // to this server, the road of a fleet ladder that is testing.
            val road =
                (state as? TunnelState.Connected)?.takeIf { it.serverID == server?.id }?.road
                    ?: (state as? TunnelState.Connecting)?.takeIf { it.serverID == server?.id }?.fleet
                        ?.takeIf { it.phase == FleetSessionReport.Phase.Testing }?.road
            // No server gives no rungs. The road is null when the state belongs to another server,
            // so no rung is matched to it.
            val rungs = server?.let { ConnectionDetails.rungs(it, capabilities, road) }.orEmpty()
            val routes = rungs.mapIndexed { index, rung ->
                Row(
                    "rung-$index",
                    if (rung.isCurrent) ConnectionWords.IN_USE else ConnectionWords.AVAILABLE,
                    ConnectionWords.rung(rung),
                    mono = true,
                )
            }

            val splitRows = buildList {
                // The prefix row is left out when the count is zero. The LAN row is always added,
                // so split is never empty.
                if (split.prefixCount > 0) {
                    add(
                        Row(
                            "prefixes",
                            ConnectionWords.prefixes(onlyRussia = split.routing == RussianRouting.OnlyRussia),
                            split.prefixCount.toString(),
                            mono = true,
                        ),
                    )
                }
                add(Row("lan", ConnectionWords.LOCAL_NETWORK, ConnectionWords.localNetwork(split.lanBypass)))
            }
            // The inert reason is only said when no prefixes are loaded.
            val splitNote = split.inertReason?.takeIf { split.prefixCount == 0 }

            val fleet = FleetWords.fleetOf(state)
            // Fleet facts that are still before their node give no row.
            val fleetRow = fleet?.takeUnless { it.beforeItsNode }?.let(FleetWords::row)

            // A shown screen error always clears the warning.
            val warning = screenError == null && isWarning(state)

            return ConnectionFacts(status, error, serverRows, routes, splitRows, splitNote, fleetRow, warning)
        }
    }
}
