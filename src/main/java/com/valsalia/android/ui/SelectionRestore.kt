package com.valsalia.android.ui

import com.valsalia.android.tunnel.Roads
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.logic.restoredServerSelection
import com.valsalia.core.models.Server

/**
 * Which server, if any, to circle right now. Null leaves the selection as it is.
 *
 * Nothing is restored once home has chosen, nor (outside launch) while the selected server is
 * still drawn. When there are servers but none of them is restorable, nothing is restored
 * either. Otherwise `restoredServerSelection` picks among the restorable servers, and only a
 * pick that differs from `selected` is returned.
 */
internal fun selectionToRestore(
    atLaunch: Boolean,
    homeChosen: Boolean,
    selected: Long?,
    lastWorking: Long?,
    servers: List<Server>,
    restorable: (Server) -> Boolean,
    drawn: (Server) -> Boolean = { true },
): Long? {
    // Once home has chosen, the list never overrides that choice.
    if (homeChosen) return null
    // The selected server is still on screen: keep it as it is.
    if (!atLaunch && selected != null &&
        servers.any { it.id == selected && drawn(it) }
    ) return null
    val shown = servers.filter(restorable)
    // An empty list still reaches restoredServerSelection; a non-empty list with nothing
    // restorable keeps the current selection.
    if (servers.isNotEmpty() && shown.isEmpty()) return null
    val restored = restoredServerSelection(lastWorking, selected, shown)
    // Picking the already selected id counts as no change, so callers only act on a real switch.
    return if (restored != null && restored != selected) restored else null
}

/**
 * Whether a server is kept after the filters: listed by Roads for this choice and routing, and
 * dialable either directly or through the household's own servers (when `ownWord` allows it).
 */
internal fun restorableIn(
    servers: List<Server>,
    choice: TransportChoice,
    routing: RussianRouting,
    ownWord: ((Server) -> Boolean)?,
): (Server) -> Boolean {
    // Computed once: restorable runs per server.
    val upheld = Roads.listed(servers, choice, routing).mapTo(HashSet()) { it.id }
    // && binds tighter than ||: a directly dialable server always passes, while one dialable only
    // through own servers also needs ownWord, unless ownWord is null.
    return { server ->
        server.id in upheld && (Roads.dialable(server, choice, routing) ||
            Roads.dialable(server, choice, routing, true) &&
            (ownWord == null || ownWord(server)))
    }
}
