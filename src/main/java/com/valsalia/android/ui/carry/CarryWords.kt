package com.valsalia.android.ui.carry

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The sentences of the Node Carry tile and the carry view, kept apart
 * from the composables.
 */
object CarryWords {

    // --- The tile -----------------------------------------------------------

    /** The tile's name. */
    const val TITLE = "Node Carry"

    /** What the tile is for. */
    const val TILE_HINT = "Which nodes carry volume through each way in"

    /** The tile while it is measuring the fleet. */
    const val CHECKING = "Checking…"

    const val WORKING_SERVERS = "Working servers"
    /**
     * Ends in a space because tileTitle pairs it with the network's name, which the tile sets
     * right after it.
     */
    const val WORKING_SERVERS_FOR = "Working servers for "

    /** Set between the ways in. */
    const val WAYS_GAP = " · "

    /**
     * Marks a node nobody measured; the howOften caption explains the dash the same way, so the
     * two must stay alike.
     */
    const val DASH = "—"

    /** A whole percentage, as the tile shows it. */
    fun tilePercent(percent: Int) = "$percent%"

    /** "3 ways from 25 servers" — the sweep's figures. */
    fun figures(ways: Int, servers: Int): String =
        "$ways " + (if (ways == 1) "way" else "ways") + " from " +
            "$servers " + (if (servers == 1) "server" else "servers")

    /** "Last tested …" — the age of the last completed sweep. */
    fun lastTested(age: String) = "Last tested $age"

    /**
     * The tile's title, as of the sweep's state: the fixed words and,
     * once the network is known, the network's name.
     */
    fun tileTitle(state: com.valsalia.core.logic.WorkingServers): Pair<String, String?> =
        when (state) {
            // Only Detecting has no network yet, so it gets the plain words and a null name; every
            // other state names its network.
            com.valsalia.core.logic.WorkingServers.Detecting ->
                WORKING_SERVERS to null
            is com.valsalia.core.logic.WorkingServers.NotTested ->
                WORKING_SERVERS_FOR to state.network
            is com.valsalia.core.logic.WorkingServers.Running ->
                WORKING_SERVERS_FOR to state.network
            is com.valsalia.core.logic.WorkingServers.Tested ->
                WORKING_SERVERS_FOR to state.network
        }

    /** A dot, then the text. */
    fun dot(text: String) = "· $text"

    /**
     * The sweep did not reach every node: a connection started, the
     * network dropped, or it ran out of time.
     */
    fun unfinished(stopped: Int, of: Int) =
        "$stopped of $of " +
            "nodes were left unmeasured — this sweep stopped early (a connection started, the network dropped, or it ran out of time). Refresh to measure again."

    /** A reading that was not taken, and why. */
    fun withheld(why: String) = "Not measured — $why"

    /** The cache view's head: what was measured, then its age. */
    fun cacheHead(measured: String, age: String) = "$measured · $age"

    /** The cache view's caption. */
    fun cacheAbout(label: String) =
        "What this phone remembers of $label: every node's last answer from the checks run here. “This network” shows the last check alone."

    /** How a provider is named to a person: its AS and, when known, its name. */
    fun providerLabel(asn: Long?, name: String?): String = when {
        // The label needs an AS number: without one it is always these generic words, even when a
        // name is known.
        asn == null -> "this provider"
        // An empty name counts as unknown, so the label is "AS64500" alone rather than "AS64500 ·
        // " with nothing after it.
        name.isNullOrEmpty() -> "AS$asn"
        else -> "AS$asn · $name"
    }

    /** The carry view's emptiness, when nobody has measured this AS. */
    fun nobody(label: String, days: Long) =
        "No device on $label has checked the fleet in the last $days days."

    /** The operator's headline: the share of measured nodes seen carrying. */
    fun ofNodes(nodes: Int) = "of $nodes nodes carry for others"

    /** The caption under the headline. */
    fun howOften(label: String, days: Long) =
        "How often the check got through for devices on $label, last $days days. Green from " +
            "${percent(0.8)}, what the app already trusts; — nobody measured."

    /** "Asked 12m ago" — how recent the carry view's figures are. */
    fun asked(age: String) = "Asked $age"

    /** The two ways your check and theirs can differ, by count. */
    fun cutLine(count: Int) =
        if (count == 1) "road cut for you, carried for others: this phone, or the moment"
        else "roads cut for you, carried for others: this phone, or the moment"

    /**
     * Mirrors cutLine. Only a count of exactly 1 takes the singular, so 0 reads "roads".
     */
    fun okLine(count: Int) =
        if (count == 1) "road carried for you, cut for others: your path differs"
        else "roads carried for you, cut for others: your path differs"

    /** Only where the checks differ, with the count. */
    fun onlyDiffering(nodes: Int) = "Only where we differ · $nodes"

    /** A ratio a person reads as a percentage: 0.8 becomes "80%". */
    fun percent(share: Double) =
        "${BigDecimal(share * 100.0).setScale(0, RoundingMode.HALF_UP).toLong()}%"

    // --- The three views ----------------------------------------------------

    const val VIEW_NETWORK = "This network"
    /**
     * The cacheAbout caption quotes VIEW_NETWORK's words, so renaming that view means changing the
     * caption too.
     */
    const val VIEW_SERVER = "Server"
    const val VIEW_CACHE = "Cache"

    /** Before the first test. */
    const val NOT_TESTED = "Not tested yet"
    /**
     * Lowercase, like onAS and others, since these follow other words rather than start a
     * sentence.
     */
    fun lastCheck(age: String) = "last check, $age"

    fun onAS(asn: Long) = "this phone on AS$asn"

    fun others(days: Long) = "others, last $days days"

    /** While the network is being found out. */
    const val DETECTING = "Detecting network…"

    const val COUNTRY_NOT_HERE =
        "The server is not asked about this network: its country was not named at Central's own door."

    const val FLEET_PROBE = "Measured with the fleet probe — this is about the node and the road to it, not your account"

    const val NETWORK_NOT_KNOWN = "The network is not known yet."
    const val SERVER_UNKNOWN = "The picture is asked for by this network's operator, and it is not known yet."

    const val REFRESH_SPOKEN = "Refresh"

    const val NOT_SIGNED_IN = "Not signed in to the server."
    const val NO_MEASUREMENT = "No measurement yet."
    const val RECHECK_SPOKEN = "Measure this node again"
    const val FINDING_THE_NETWORK = "Finding out which network this is"
    const val ALL_NODES = "All nodes"
    const val ASKING = "What everybody on this operator measured."
    const val YOU_OK = "you: ok"
    const val YOU_CUT = "you: cut"
    const val YOU_ARE_ON_IT = "you are on it — not measured"
    const val NOT_COMPARED = "Not compared: this network has not been measured on this phone yet."
    const val MEASURING = "measuring"
    const val REPORTED = "reported"
    const val NOT_IN_LAST = "Not in the last check."
    const val NO_WAY_IN = "No way in"

    const val NOT_IN_THE_LIST = "This node is no longer in the list."

    /** When nobody on the AS measured the node within the given days. */
    fun nobodyMeasuredNode(asn: Long, days: Long) =
        "Nobody on AS$asn measured this node in the last $days days."

    // --- The three views, side by side --------------------------------------

    const val THREE_TITLE = "This node in all three views"
    const val THREE_ABOUT = "Your last check, what this phone remembers of the node on this network, and what everybody on the operator got."

    /** Whether a verdict is shared or stays on this phone. */
    const val SHARED = "· shared"
    /**
     * Like SHARED, it starts with the dot so it can follow a verdict directly.
     */
    const val STAYS_HERE = "· stays here"

    const val NOT_CHECKED = "Not checked"

    const val NO_PICTURE = "No picture from the server"
    const val NOBODY_TITLE = "Nobody on this operator has measured yet"
    /**
     * Starts with a space so it can be added straight after other words.
     */
    const val SO_FAR = " so far"
    const val NOTHING_REMEMBERED = "Nothing remembered on this network."

    /** What the Cache view says before the provider is known. */
    const val CACHE_UNKNOWN = "The memory is kept per provider, and this one is not known yet."
    const val CACHE_EMPTY = "The first check here fills this: every node's last answer on this provider, kept from check to check."
    const val CACHE_EMPTY_TITLE = "Nothing remembered on this network"

    const val NODES_ABREAST = "Nodes abreast"
    const val ASKING_TITLE = "Asking the server"
    const val ASKING_DOTS = "Asking the server…"
    const val ASK_AGAIN = "Ask again"
    const val FORGET_SPOKEN = "Start over: forget everything measured and measure again"

    const val AGAINST = "Your check against theirs"
    const val AGREE = "Your check and theirs agree on every road."
}
