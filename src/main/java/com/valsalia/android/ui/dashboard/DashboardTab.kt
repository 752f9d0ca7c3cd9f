package com.valsalia.android.ui.dashboard

/**
 * The four tabs, in the tab bar's order.
 */
public enum class DashboardTab(
    /** The tab's own tag in the tab bar. */
    public val id: String,
) {
    /**
     * The declaration order is the tab bar's order, and the ids feed the tags in DashboardTags.
     */
    Dashboard(id = "dashboard"),
    Add(id = "add"),
    Notifications(id = "notifications"),
    Settings(id = "settings"),
}
