/*
 * Holds the dashboard's English copy: fixed constants, plus functions that build strings from
 * tabs, tiles, rail buttons, door facts, race results and counts. Functions that switch on an enum
 * use exhaustive when expressions, so a new enum constant will not compile until it has its words
 * here. Seconds in door details and race lines both go through oneDecimal, so they share the same
 * one-decimal, half-even rounding.
 */
package com.valsalia.android.ui.dashboard

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.client.DoorRace
import com.valsalia.core.logic.DashboardLayout
import com.valsalia.core.logic.DashboardRailButton
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.models.ExtensionDoorNote

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The words the dashboard speaks.
 */
public object DashboardWords {
    /**
     * Same text as DASHBOARD_ROW and the Dashboard tab's name, but its own constant, so the sheet
     * title can change alone.
     */
    public const val SHEET_TITLE: String = "Dashboard"

    public const val DASHBOARD_ROW: String = "Dashboard"

    /** A tab's name. */
    public fun tab(tab: DashboardTab): String =
        when (tab) {
            // Exhaustive over DashboardTab. tabSpoken builds on these names: Add with 3 unread
            // reads "Add, 3 new", and 0 or fewer reads just "Add".
            DashboardTab.Dashboard -> "Dashboard"
            DashboardTab.Add -> "Add"
            DashboardTab.Notifications -> "Notifications"
            DashboardTab.Settings -> "Settings"
        }

    /**
     * A tab's spoken name, with its unread count when there is one.
     */
    public fun tabSpoken(
        tab: DashboardTab,
        unread: Int,
    ): String = if (unread > 0) "${tab(tab)}, $unread new" else tab(tab)

    /** The badge's text, capped at "99+". */
    public fun unreadBadge(count: Int): String = if (count > 99) "99+" else "$count"

    public const val APP: String = "App"
    public const val CUSTOMISE_DASHBOARD: String = "Customise dashboard"
    public const val BUTTONS_AROUND_THE_ORB: String = "Buttons around the orb"
    public const val WIDGETS: String = "Widgets \u00B7 drag to reorder"
    public const val API_ACCESS: String = "API access"
    public const val DONE: String = "Done"
    public const val RESET: String = "Reset"

    /** The API access card's header. */
    public fun doorTitle(
        door: String?,
        isDirect: Boolean,
        doorNode: String?,
    ): String =
        when {
            // The null check comes first, so a missing door reads as still searching even when
            // isDirect is true.
            door == null -> "API access: finding a way in\u2026"
            // Only a non-null door reaches here; for an indirect door, a null doorNode reads
            // "through a node".
            isDirect -> "API access: direct"
            else -> "API access: through ${doorNode ?: "a node"}"
        }

    /** The line under it: which door, and how long it took to find. */
    public fun doorDetail(
        door: String?,
        isDirect: Boolean,
        tookSeconds: Double?,
    ): String? {
        // With no door there is no detail line at all; the caller gets null, not an empty string.
        if (door == null) return null
        // A null tookSeconds leaves no timing suffix. 1.25 becomes "found in 1.2s", because the
        // exact tie rounds half-even to 1.2.
        val took = tookSeconds?.let { " \u00B7 found in ${oneDecimal(it)}s" } ?: ""
        // Both branches start with the door and end with the same timing suffix; only the
        // explanation between them differs.
        return if (isDirect) {
            "$door \u2014 server list, settings, sign-in$took"
        } else {
            "$door \u2014 this node carries the requests; the API does not answer directly on this network$took"
        }
    }

    /** Why the door was chosen. */
    public fun because(source: CentralEndpoint.DoorSource): String =
        when (source) {
            // Exhaustive over DoorSource. Each phrase reads as a clause, so chosenBecause on "it
            // answered first" gives "Chosen because it answered first.".
            CentralEndpoint.DoorSource.Remembered -> "remembered for this network"
            CentralEndpoint.DoorSource.Compiled -> "nothing remembered here \u2014 Central's own address"
            CentralEndpoint.DoorSource.Race -> "it answered first"
        }

    /**
     * A summary of the last door race.
     */
    public fun raceLine(race: DoorRace): String =
        "Last race on ${race.network}: ${race.rows.size} doors, ${race.started} knocked on, ${race.answered} answered" +
            " \u00B7 ${oneDecimal(race.took)} s"

    public const val RACING: String = "Racing the doors\u2026"
    public const val NO_RACE_YET: String = "No race yet."

    /**
     * What the extension last heard, and where.
     */
    public fun extensionLastHeard(note: ExtensionDoorNote): String =
        "The extension last heard from ${note.address} on ${note.network}, asking the " +
            "${note.ask.rawValue}."

    public const val CHOOSE_A_NODE: String = "Choose a node"
    public const val HOME_NODE: String = "Home node"
    public const val NO_NODE_YET: String = "No node chosen yet"
    public const val FIND_THE_WAY_IN_AGAIN: String = "Find the way in again"

    public const val EXTENSION: String = "Extension"

    public const val DOWNLOADED: String = "Downloaded"
    public const val UPLOADED: String = "Uploaded"
    public const val CONNECTED_FOR: String = "Connected for"
    public const val SHOW_THE_APP_AS: String = "Show the app as"
    public const val SHOWN: String = "Shown"
    public const val IN_FORCE: String = "in force"
    public const val CANT_CONNECT: String = "Can't connect"
    public const val CANT_CONNECT_OK: String = "OK"

    public fun chosenBecause(because: String): String = "Chosen because $because."

    public const val CUSTOMISE: String = "Customise"
    public const val CUSTOMISE_MENU: String = "Customise dashboard\u2026"
    public const val MOVE_UP: String = "Move up"
    public const val MOVE_DOWN: String = "Move down"

    /**
     * The build badge, e.g. `b42`.
     */
    public fun badge(build: Int): String = "b$build"

    public const val THROUGH: String = "Through"
    public const val ROAD: String = "Road"

    public const val ON: String = "On"
    public const val OFF: String = "Off"

    public const val DASH: String = "\u2014"
    public const val MS: String = "ms"

    public const val RUN_SPEED_TEST: String = "Run speed test"

    /** The session tile's line when not connected. */
    public const val SESSION_IDLE: String =
        "Not connected \u00B7 the test measures your own line"

    public const val PREVIEW_FOOTER: String =
        "Only this phone draws itself as the chosen level, until you switch back or restart the app." +
            " Central still treats you as Admin."

    /** A tile's name. */
    public fun title(tile: DashboardTile): String =
        when (tile) {
            // Overloaded with title(DashboardRailButton), and Kotlin picks by argument type.
            // Exhaustive, so a new DashboardTile needs a name here. hide(tile) reuses these names,
            // so Api gives "Hide API".
            DashboardTile.IpAddress -> "IP address"
            DashboardTile.Routing -> "Routing"
            DashboardTile.SitesOpen -> "Sites open"
            DashboardTile.Session -> "This session"
            DashboardTile.WorkingServers -> "Working servers"
            DashboardTile.Api -> "API"
        }

    /** The one-line description under each tile's name. */
    public fun answers(tile: DashboardTile): String =
        when (tile) {
            // Exhaustive like title(tile); when adding a DashboardTile, keep the two in step,
            // since both must cover every constant.
            DashboardTile.IpAddress -> "Whose address the world sees"
            DashboardTile.Routing -> "Where Russian sites go, and everything else"
            DashboardTile.SitesOpen -> "How many sites open without the VPN, and through it"
            DashboardTile.Session -> "What this session carried, and the speed test"
            DashboardTile.WorkingServers -> "What this network lets through to the fleet"
            DashboardTile.Api -> "How the app reaches its own server"
        }

    /** A rail button's name. */
    public fun title(button: DashboardRailButton): String =
        when (button) {
            // Exhaustive over DashboardRailButton; the chip tags in DashboardTags use the button's
            // rawValue, not this name.
            DashboardRailButton.Connection -> "Connection"
            DashboardRailButton.Log -> "Log"
            DashboardRailButton.Record -> "Record"
            DashboardRailButton.HomeNodes -> "Home nodes"
            DashboardRailButton.Order -> "Order"
        }

    /** A tile menu's hide item. */
    public fun hide(tile: DashboardTile): String = "Hide ${title(tile)}"

    /** "4 of 8 on": how many tiles are showing. */
    public fun onOf(count: DashboardLayout.Count): String = "${count.on} of ${count.of} on"

    /** The sheet's footnote. Hidden tiles still get measured. */
    public fun footnote(everythingIsOff: Boolean): String =
        if (everythingIsOff) {
            "Everything is off — the dashboard will show the orb alone."
        } else {
            "Hidden tiles keep measuring — they just stop taking space."
        }

    /** "4 of 8 widgets". */
    public fun widgets(count: DashboardLayout.Count): String = "${count.on} of ${count.of} widgets"

    public const val APPEARANCE: String = "Appearance"

    /**
     * Shared by doorDetail and raceLine. Non-finite values return Double's own text, such as "NaN"
     * or "Infinity", because BigDecimal cannot hold them and its constructor would throw.
     */
    private fun oneDecimal(value: Double): String {
        if (!value.isFinite()) return "$value"
        // BigDecimal(double) keeps the exact binary value, so ties are judged on it. 2.25 is exact
        // and rounds to 2.2, while 0.35 is stored just below and gives 0.3.
        val scaled = BigDecimal(value).setScale(1, RoundingMode.HALF_EVEN)
        // The scale is always 1, so whole numbers keep a trailing digit: 3.0 prints as "3.0".
        return scaled.toPlainString()
    }
}
