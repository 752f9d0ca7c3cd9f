/*
 * Fixed English strings for the server face, with small builders for counts, reasons and a
 * country's line.
 */
package com.valsalia.android.ui.fleet

/** The server face's words. */
internal object ManualWords {
    const val PICK_A_SERVER = "Pick a server below"
    const val COUNTRY = "Country"
    const val SERVER = "Server"
    const val CONNECT_BY = "Connect by"
    const val EDIT_HINT = "Choose the countries drawn here"
    const val FOOTER =
        "These countries are drawn under the orb; a tap connects through one."
    const val NO_RUSSIAN_NODE = "No Russian node is reachable from here. Refresh to measure again."
    const val NOTHING_PROVEN = "No node has proven a way in from this network yet. Refresh to measure again."

    /**
     * chosen(1) gives "1 chosen": there is no singular form.
     */
    fun chosen(n: Int) = "$n chosen"

    /**
     * notMeasured("timeout") gives "Not measured — timeout".
     */
    fun notMeasured(why: String): String = "Not measured — $why"

    /**
     * fastestNodeIn("Spain") gives "Spain · the fastest node".
     */
    fun fastestNodeIn(country: String) = "$country · the fastest node"
}
