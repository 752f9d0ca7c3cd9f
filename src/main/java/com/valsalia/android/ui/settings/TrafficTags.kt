/*
 * Holds the fixed tag strings for the Traffic screen's elements, each a distinct value starting
 * with "traffic-", so code that finds an element by tag shares one spelling with the screen.
 */
package com.valsalia.android.ui.settings

internal object TrafficTags {
    const val BACK = "traffic-back"

    const val LOADING = "traffic-loading"
    const val ERROR = "traffic-error"
    const val RETRY = "traffic-retry"

    /**
     * Each figure gets its own tag for direction and span, so no two figures share one.
     */
    const val DOWN_30D = "traffic-down-30d"
    const val UP_30D = "traffic-up-30d"
    const val DOWN_ALL_TIME = "traffic-down-all-time"
    const val UP_ALL_TIME = "traffic-up-all-time"
    const val SCOPE = "traffic-scope"

    const val CHART = "traffic-chart"
    const val LEGEND_DOWN = "traffic-legend-down"

    const val DAY_LABEL = "traffic-chart-day"

    const val AXIS_LABEL = "traffic-chart-axis"
}
