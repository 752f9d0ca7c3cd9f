/*
 * Enumerates the eight pages the dashboard can show.
 */
package com.valsalia.android.ui.dashboard

/**
 * The dashboard's pages.
 */
enum class DashboardPage {
    Home,
    ApiDoors,
    Connection,
    SpeedTest,
    Resources,
    Log,
    Carry,
    Order,
}
