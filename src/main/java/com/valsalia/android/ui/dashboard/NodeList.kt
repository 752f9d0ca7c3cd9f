package com.valsalia.android.ui.dashboard

/**
 * Which of the three node lists on the primary page.
 */
enum class NodeList {
    /**
     * A `when` covering every list must handle any new constant.
     */
    Home,
    Private,
    Fleet,
}
