package com.valsalia.android.ui.sites

import com.valsalia.core.models.ResourceResult

object SitesWords {

    const val TITLE = "Resources"
    const val REFRESH = "Refresh"
    const val NO_MEASUREMENT = "No measurement yet."
    const val OUTSIDE_NOTE =
        "off VPN — outside the tunnel in this mode, not measured through the VPN."
    const val THROUGH_VPN_LATER = "Through VPN comes in a later version."
    // The without-VPN column shows the measurement; a with-VPN result outside the
    // tunnel reads as "off VPN" instead.
    const val WITHOUT_VPN = "without VPN"
    const val WITH_VPN = "with VPN"
    const val OUTSIDE_CELL = "off VPN"
    /**
     * vpnCell matches result detail against this exact string; any other wording is shown as a
     * normal measurement.
     */
    const val OUTSIDE_DETAIL = "outside the tunnel in this mode"
    /**
     * Also the text of an empty cell when there is no result.
     */
    const val DASH = "—"

    // Wordings of the comparison prompts.
    val KIT_COMPARISONS = setOf("Connect to compare", "Not measured through the VPN yet")

    // One table cell; ok is null when there is no verdict (no result, or off VPN).
    data class Cell(val ok: Boolean?, val text: String)

    /**
     * A positive ttfbMs shows as e.g. "120 ms", zero or less as "ok"; a failure in phase "body"
     * reads "blocked", other phases show their name.
     */
    fun cell(result: ResourceResult?): Cell = if (result == null) Cell(null, DASH) else when {
        result.ok -> Cell(true, if (result.ttfbMs > 0) "${result.ttfbMs} ms" else "ok")
        result.phase == "body" -> Cell(false, "blocked")
        else -> Cell(false, result.phase)
    }

    // A result whose detail marks it as outside the tunnel reads as "off VPN"
    // instead of its measurement.
    fun vpnCell(result: ResourceResult?, outside: Boolean = result?.detail == OUTSIDE_DETAIL): Cell =
        if (outside) Cell(null, OUTSIDE_CELL) else cell(result)

    // One sentence for the pair, so a screen reader speaks both states together.
    fun spoken(label: String, direct: Cell, vpn: Cell): String =
        "$label. $WITHOUT_VPN ${direct.text}. $WITH_VPN ${vpn.text}."

    // The one-column spoken form (Direct mode): its single column is truthfully
    // labelled; NEVER a lifted "with VPN —".
    fun spoken(label: String, cell: Cell): String = "$label. $WITHOUT_VPN ${cell.text}."

    // The label with the measurement age appended after a middle dot.
    fun withAge(label: String, age: String): String = "$label · $age"
}
