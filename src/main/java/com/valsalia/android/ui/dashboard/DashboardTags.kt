package com.valsalia.android.ui.dashboard

import com.valsalia.core.logic.DashboardRailButton
import com.valsalia.core.logic.DashboardTile

/**
 * The dashboard's tags. They are not user-facing copy, so they sit apart from [DashboardWords].
 */
public object DashboardTags {
    /** The four-tab root. */
    public const val ROOT: String = "dashboard-root"
    public const val WORDMARK: String = "dashboard-wordmark"
    public const val HOME: String = "dashboard-home"

    /**
     * These stay distinct from tab() tags only while no DashboardTab id is "bar" or "pad".
     */
    public const val TAB_BAR: String = "tab-bar"
    public const val TAB_PAD: String = "tab-pad"

    /** A tab's own anchor. [tab]`-badge` is the number settled on it. */
    public fun tab(tab: DashboardTab): String = "tab-${tab.id}"

    /**
     * This shares tab()'s prefix, so for the Add tab it reads "tab-add-badge".
     */
    public fun badge(tab: DashboardTab): String = "tab-${tab.id}-badge"

    /** One widget's card. */
    public fun tile(tile: DashboardTile): String = "tile-${tile.rawValue}"

    /** One row in the customise sheet, its switch, and its drag grip. */
    public fun sheetRow(tile: DashboardTile): String = "customise-row-${tile.rawValue}"

    /**
     * Every customise-sheet tag embeds the tile's rawValue, so changing a raw value renames its
     * row, switch and grip tags together.
     */
    public fun sheetSwitch(tile: DashboardTile): String = "customise-switch-${tile.rawValue}"

    public fun sheetHandle(tile: DashboardTile): String = "customise-handle-${tile.rawValue}"

    public const val CUSTOMISE: String = "dashboard-customise"
    public const val SHEET: String = "customise-sheet"
    public const val SHEET_DONE: String = "customise-done"
    public const val SHEET_COUNT: String = "customise-count"
    public const val SHEET_RAIL_COUNT: String = "customise-rail-count"
    public const val SHEET_FOOTNOTE: String = "customise-footnote"
    public const val SHEET_RESET: String = "customise-reset"

    /**
     * Chips are keyed by the rail button's rawValue, so each button has exactly one chip tag.
     */
    public fun chip(button: DashboardRailButton): String = "customise-chip-${button.rawValue}"

    /** The items of a tile's menu. */
    public const val MENU_CUSTOMISE: String = "tile-menu-customise"
    public const val MENU_HIDE: String = "tile-menu-hide"
    public const val MENU_UP: String = "tile-menu-up"
    public const val MENU_DOWN: String = "tile-menu-down"

    /** The API doors page. */
    public const val DOORS_ROW: String = "api-doors-row"
    public const val DOORS_EXTENSION: String = "api-doors-extension"

    public const val DOORS_REFRESH: String = "api-doors-refresh"

    /**
     * This tag is a prefix of the row, race, because and back tags, so match it exactly, never by
     * prefix.
     */
    public const val DOORS: String = "api-doors"
    public const val DOORS_RACE: String = "api-doors-race"
    public const val DOORS_BECAUSE: String = "api-doors-because"
    public const val DOORS_BACK = "api-doors-back"

    /** One race row, by index. */
    public fun door(index: Int): String = "api-door-$index"

    /** The plan preview's rows. */
    public fun preview(plan: String): String = "account-plan-show-$plan"

    /**
     * This differs from preview() only by "shown" against "show", so the two tags for one plan
     * never collide.
     */
    public fun previewTick(plan: String): String = "account-plan-shown-$plan"

    public const val PREVIEW_HEADER: String = "account-plan-preview"
    public const val PREVIEW_FOOTER = "account-plan-preview-footer"

    /** The refusal dialog and its OK button. */
    public const val REFUSAL: String = "dashboard-refusal"
    public const val REFUSAL_OK: String = "dashboard-refusal-ok"

    /** The session tile's parts. */
    public const val SESSION_CLOCK: String = "tile-session-clock"
    public const val SESSION_SPEED_TEST: String = "tile-session-speedtest"
    public const val SESSION_IDLE: String = "tile-session-idle"
    public const val SESSION_SENT: String = "tile-session-sent"
    public const val SESSION_RECEIVED: String = "tile-session-received"

    /** The API tile's word. */
    public const val API_WORD: String = "tile-api-word"

    /** The settings appearance section. */
    public const val APPEARANCE: String = "settings-appearance-dashboard"
}
