package com.valsalia.core.logic

import com.valsalia.core.engines.SpeedTestStage
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import com.valsalia.core.models.flagFor
import com.valsalia.core.models.redacted
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Text and figures for the speed-test screen: every reading the view shows
 * comes out of a method below, plain values in, strings out.
 */
object SpeedTestFacts {
    /** Where the measurement ran: the node, transport, relay and line inside
     *  the tunnel, or the provider, line and place outside it. Missing or
     *  empty parts are left out; with none left the caption says whether the
     *  tunnel is connected. */
    fun scope(
        inTunnel: Boolean,
        node: String?,
        transport: String?,
        viaRelay: Boolean,
        provider: String?,
        place: String?,
        link: String,
    ): Scope {
        // The parts are joined in the order listed. Null parts and empty strings are both dropped.
        val parts = if (inTunnel) {
            listOfNotNull(node, transport, if (viaRelay) "via relay" else null, linkWord(link))
        } else {
            listOfNotNull(provider, linkWord(link), place)
        }.filter { it.isNotEmpty() }
        return Scope(
            inTunnel = inTunnel,
            word = if (inTunnel) "The VPN tunnel" else "The phone’s own line",
            chip = if (inTunnel) "via VPN" else "no VPN",
            caption = if (parts.isEmpty()) {
                if (inTunnel) "Connected" else "Not connected"
            } else {
                parts.joinToString(" · ")
            },
        )
    }

    /** “🇩🇪 Frankfurt” — the placeName plus its flag, or the bare name when
     *  the server has no place. */
    fun nodeText(server: Server?): String? = server?.let { s ->
        val place = s.placeName ?: return@let s.name
        // With no flag the result is the place name alone.
        listOfNotNull(s.countryFlag, place).joinToString(" ")
    }

    /** city, else country — trimmed, so a blank city still falls through to the
     *  country name rather than swallowing it — behind the country's flag. */
    fun placeText(place: PublicPlace?): String? {
        if (place == null) return null
        // Only tabs and space separators are trimmed, so a city made only of line breaks still
        // counts as a name.
        val city = place.city?.trim { it.isSwiftWhitespace() }
        val country = place.country?.trim { it.isSwiftWhitespace() }
        // A city left empty after trimming falls to the country. When both are empty the result is
        // null, never a flag alone.
        val name = listOf(city, country).firstOrNull { !it.isNullOrEmpty() } ?: return null
        return listOfNotNull(flagFor(place.countryCode), name).joinToString(" ")
    }

    /** Tabs and space separators only; line breaks are kept. */
    private fun Char.isSwiftWhitespace() = this == '\t' || category == CharCategory.SPACE_SEPARATOR

    // ── link word ───────────────────────────────────────────────────────────

    internal fun linkWord(link: String): String? = when (link) {
        "wifi" -> "Wi‑Fi"
        "cellular" -> "Cellular"
        "wired" -> "Wired"
        else -> null
    }

    // ── measured figures (pure) ─────────────────────────────────────────────

    data class Leg(
        val value: String,
        /** A cooperative budget stop — a floor, not a reading: the hero
         *  reads “at least …”. */
        val atLeast: Boolean,
        /** the hero detail line: “Mbit/s” alone, “Mbit/s · 25.5 MB” with the bytes moved */
        val detail: String,
    )

    /**
     * A Budget stop is flagged only when something was measured, so a zero rate shows a bare dash,
     * never "at least —".
     */
    fun leg(bps: Double, bytes: Long, stop: SpeedStop?): Leg = Leg(
        value = megabits(bps),
        atLeast = bps > 0 && stop == SpeedStop.Budget,
        detail = if (bytes > 0) "Mbit/s · ${megabytes(bytes)}" else "Mbit/s",
    )

    /** hero value in Mbit/s — whole numbers from 9.95 up, one decimal below,
     *  a dash when nothing was measured */
    fun megabits(bps: Double): String {
        /**
         * The negated test also catches NaN, so zero, negative and NaN rates all show the dash.
         */
        if (!(bps > 0)) return "—"
        val mbit = bps / 1_000_000
        /**
         * Whole numbers start at 9.95 because that is where one decimal would round to 10.0. For
         * example, 12,340,000 bps gives "12", and 4,250,000 bps gives "4.2", because an exact half
         * rounds to even.
         */
        val precision = if (mbit >= 9.95) 0 else 1
        return printf(mbit, precision)
    }

    /**
     * The divisor is 2^20, so 26,738,688 bytes reads "25.5 MB".
     */
    internal fun megabytes(bytes: Long): String = printf(bytes.toDouble() / 1_048_576.0, 1) + " MB"

    private fun printf(value: Double, places: Int): String {
        // BigDecimal(Double) throws on NaN and infinities, so these cases are spelled out before
        // it is called.
        if (value.isNaN()) return "nan"
        if (value.isInfinite()) return if (value > 0) "inf" else "-inf"
        // This uses the exact binary value of the double, so only exact binary halves round to
        // even. toPlainString never gives exponent notation.
        return BigDecimal(value).setScale(places, RoundingMode.HALF_EVEN).toPlainString()
    }

    data class Ping(val median: String, val jitter: String, val table: List<String>)

    fun ping(summary: LatencySummary?): Ping = if (summary == null) {
        /**
         * There are four slots, in the table order median, low, high, jitter. The jitter line is a
         * single space.
         */
        Ping("—", " ", listOf("—", "—", "—", "—"))
    } else {
        Ping(
            median = summary.medianMs.toString(),
            jitter = "jitter ${summary.jitterMs.toString()}",
            table = listOf(
                summary.medianMs.toString(),
                summary.lowMs.toString(),
                summary.highMs.toString(),
                summary.jitterMs.toString(),
            ),
        )
    }

    // ── dial geometry ───────────────────────────────────────────────────────

    /** The dial scale — 100, 500 or 1000 Mbit/s, the smallest ceiling at or
     *  above what was seen. */
    fun dialMax(seen: Double): Double = when {
        // A reading of exactly 500 Mbit/s stays on the 500 scale. Only more than that moves it to
        // 1000.
        seen > 500_000_000.0 -> 1_000_000_000.0
        seen > 100_000_000.0 -> 500_000_000.0
        else -> 100_000_000.0
    }

    /** Square-root easing across the dial's arc, saturating at 1. */
    fun dialFraction(of: Double, max: Double): Double {
        // A NaN, zero or negative value on either side gives 0. Without this, sqrt would return
        // NaN.
        if (!(of > 0) || !(max > 0)) return 0.0
        // For example, 25 of 100 Mbit/s fills half the arc.
        return min(1.0, sqrt(of / max))
    }

    // ── evidence + stage caption ────────────────────────────────────────────

    fun evidence(bytes: Long, seconds: Double): String {
        if (!(bytes > 0) || !(seconds > 0)) return " "
        return megabytes(bytes) + " in " + printf(seconds, 1) + " s"
    }

    fun stageCaption(stage: SpeedTestStage): String = when (stage) {
        SpeedTestStage.IdlePing -> "MEASURING PING"
        SpeedTestStage.Download -> "DOWNLOAD"
        SpeedTestStage.Upload -> "UPLOAD"
        SpeedTestStage.Finishing -> "FINISHING"
    }

    // ── the footer lines ────────────────────────────────────────────────────

    fun footer(
        refusal: String?,
        withheld: Boolean,
        sharing: Boolean,
        filed: Boolean,
        hasRun: Boolean,
        running: Boolean,
        ceilingMB: Int,
    ): List<String> {
        val lines = mutableListOf<String>()
        // A refusal always comes first.
        if (!refusal.isNullOrEmpty()) lines += refusal
        // At most one status line is added, and the first match wins. Withheld beats sharing being
        // off, and "Sent" shows only while sharing is on.
        when {
            withheld -> lines += "Measured through your own node — kept on this device only."
            !sharing -> lines += "Results stay on this device · turn statistics on in your account to send them"
            filed -> lines += "Sent"
        }
        // The longer warning about real data shows only before any run has started.
        if (hasRun || running) {
            lines += "Stops when the figure settles · never more than ${ceilingMB} MB"
        } else {
            lines += "Downloads and uploads real data · stops when the figure settles · never more than ${ceilingMB} MB"
        }
        return lines
    }

    // ── the path the run measured ───────────────────────────────────────────

    data class Scope(
        val inTunnel: Boolean,
        val word: String,
        val chip: String,
        val caption: String,
    ) {
        /**
         * Only the caption is redacted, since it carries node, provider and place names.
         */
        override fun toString(): String =
            "Scope(inTunnel=$inTunnel, word=$word, chip=$chip, caption=${redacted(caption)})"
    }
}
