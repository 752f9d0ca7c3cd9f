package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * What a node's carry row puts on the bar — one folded cell per way. NO net access here.
 */
object NodeCarryBar {
    /** How a cell is painted. */
    enum class Tone { None, Measuring, Passed, Failed, Ours }

    /**
     * Declaration order is lane order. `groups` merges only adjacent ways, so ApiVLESS must stay
     * right after Api to share the API span.
     */
    enum class Way(val rawValue: String) {
        Api("API"),
        ApiVLESS("API/VLESS"),
        Awg("AWG"),
        Vless("VLESS"),
        Xhttp("XHTTP"),
        Ws("WS"),
        Apigw("APIGW");

        /** The probe step whose result this carry hangs under. The API way carries no gate. */
        val gate: NodeCarryStep?
            get() = when (this) {
                Api -> null
                ApiVLESS -> NodeCarryStep.RealityAuth
                Awg -> NodeCarryStep.AwgHandshake
                Vless -> NodeCarryStep.RealityAuth
                Xhttp -> NodeCarryStep.XhttpAuth
                Ws -> NodeCarryStep.WsAuth
                Apigw -> NodeCarryStep.ApigwAuth
            }

        /** The way's OWN probe steps, primary first — each way reads only its own. */
        val carry: List<NodeCarryStep>
            get() = when (this) {
                Api -> listOf(NodeCarryStep.FrontCarry)
                ApiVLESS -> listOf(NodeCarryStep.VlessAPI)
                Awg -> listOf(NodeCarryStep.AwgTCP)
                Vless -> listOf(NodeCarryStep.VlessCarry)
                Xhttp -> listOf(NodeCarryStep.XhttpCarry)
                Ws -> listOf(NodeCarryStep.WsCarry)
                Apigw -> listOf(NodeCarryStep.ApigwCarry)
            }

        /** The protocol GROUP this way's column sits under (the leader row). */
        val group: String
            get() = when (this) {
                Api -> "API"
                Awg -> "AWG"
                Vless -> "VLESS"
                Xhttp -> "XHTTP"
                Ws -> "WS"
                Apigw -> "APIGW"
                ApiVLESS -> "API"          // the API group's SECOND column
            }

        /** The LEAF column label: "https" for the API row, "vless" for the API group's
         *  second column, "" for a sole-column group (its label rides the group span). */
        val column: String
            get() = when (this) {
                Api -> "https"
                ApiVLESS -> "vless"
                Awg, Vless, Xhttp, Ws, Apigw -> ""
            }

        /** The name a clipboard line leads with — the raw protocol word. */
        val reportName: String get() = rawValue
    }

    /** One protocol group: its leader label spanning [span] leaf columns (the API group
     *  spans two — `https` and `vless`). */
    data class Group(val name: String, val span: Int)

    /** The groups in lane order, consecutive same-name ways merged. */
    val groups: List<Group>
        get() = Way.entries.fold(mutableListOf<Group>()) { acc, way ->
            val last = acc.lastOrNull()
            /**
             * Worked: Api then ApiVLESS fold into Group("API", 2), and every later way opens its
             * own group of span 1.
             */
            if (last?.name == way.group) {
                acc[acc.size - 1] = last.copy(span = last.span + 1)
            } else {
                acc.add(Group(way.group, 1))
            }
            acc
        }

    /** One carry cell, fully folded. [fill] is 0…1, clamped on construction — a bar must never
     *  paint past its frame. Plain data carrier with value semantics. */
    class Cell(val way: Way, fill: Double, val tone: Tone, val caption: String) {
        val fill: Double = clamped(fill)

        /**
         * Compares the clamped fill as a primitive Double, so -0.0 equals 0.0. NaN never reaches
         * here, because clamping maps it to 0.
         */
        override fun equals(other: Any?): Boolean =
            other is Cell && other.way == way && other.fill == fill && other.tone == tone && other.caption == caption

        override fun hashCode(): Int {
            var h = way.hashCode()
            // -0.0 equals 0.0, so both hash alike
            h = 31 * h + (if (fill == 0.0) 0.0 else fill).hashCode()
            h = 31 * h + tone.hashCode()
            return 31 * h + caption.hashCode()
        }

        override fun toString(): String = "Cell(way=$way, fill=$fill, tone=$tone, caption=$caption)"

        private companion object {
            /** 0…1 with NaN-safe ends: `!(x >= 0.0)` is NaN-or-negative (→ 0), and +Infinity
             *  clamps to 1. */
            fun clamped(f: Double): Double = when {
                !(f >= 0.0) -> 0.0
                f < 1.0 -> f
                else -> 1.0
            }
        }
    }

    /** One cell per way, in lane order. */
    fun cells(row: NodeCarryRow): List<Cell> = Way.entries.map { cell(it, row) }

    /** The cell of ONE lane for any sink. */
    fun cell(way: Way, row: NodeCarryRow): Cell {
        // The gate is read only for ways that have one. The carry is the first of the way's steps
        // present in the row.
        val step = way.gate?.let { row.steps[it] }
        val carry = way.carry.firstNotNullOfOrNull { row.steps[it] }
        return fold(way, step, carry)
    }

    /** The cell the panel should show for [way] right now: the in-flight cell while a proof
     *  runs, or null. */
    fun inFlight(way: Way, live: NodeCarryRow?): Cell? = live?.let { cell(way, it) }?.takeIf { it.tone == Tone.Measuring }

    /** The per-way contract, one decision table feeding both sinks: the gate leads the
     *  carry unless the carry finished while the gate didn't, and a [NodeCarryState.Skipped]
     *  or withheld carry reads as a pass when the way has a gate. */
    internal fun fold(way: Way, gate: NodeCarryStepResult?, carry: NodeCarryStepResult?): Cell {
        // Only Ok and Failed count as finished. Running, Pending and the withheld states do not.
        val carryDone = carry?.state?.let { it == NodeCarryState.Ok || it == NodeCarryState.Failed } ?: false
        val gateDone = gate?.state?.let { it == NodeCarryState.Ok || it == NodeCarryState.Failed } ?: false
        val gateLead = gate
        // Worked: gate Running with carry Ok skips this block, so the cell shows "ok". Gate Failed
        // with carry Ok shows the gate's failure.
        if (gateLead != null && (!carryDone || gateDone)) {
            when (gateLead.state) {
                NodeCarryState.Pending -> return Cell(way, 0.0, Tone.None, "waiting")
                NodeCarryState.Running -> return Cell(way, 0.0, Tone.Measuring, "handshake")
                NodeCarryState.Failed -> return Cell(way, 1.0, Tone.Failed, shortFailure(gateLead))
                NodeCarryState.Ours -> return Cell(way, 1.0, Tone.Ours, "our fault")
                NodeCarryState.Skipped -> return Cell(way, 0.0, Tone.None, "skipped")
                NodeCarryState.NotMeasured -> return Cell(way, 0.0, Tone.None, shortWithheld(gateLead))
                NodeCarryState.Disabled -> return Cell(way, 0.0, Tone.None, "no door")
                // Falls through, so a passed gate lets the carry's state pick the cell.
                NodeCarryState.Ok -> Unit          // gate passed — the carry decides below
            }
        }
        if (carry == null) {
            // A gate can only be Ok here, since a missing carry is never finished and a non-Ok
            // gate has already returned. That makes "handshake ok" accurate.
            return Cell(way, 0.0, if (gate != null) Tone.Passed else Tone.None, if (gate != null) "handshake ok" else "waiting")
        }
        return when (carry.state) {
            NodeCarryState.Pending -> Cell(way, 0.0, if (gate != null) Tone.Passed else Tone.None, if (gate != null) "handshake ok" else "waiting")
            NodeCarryState.Running -> Cell(way, fraction(carry), Tone.Measuring, runningCaption(carry))
            // a failure fills the lane fully — the bar shows the breakage
            NodeCarryState.Failed -> Cell(way, 1.0, Tone.Failed, shortFailure(carry))
            NodeCarryState.Ours -> Cell(way, 1.0, Tone.Ours, "our fault")
            // With a gate, a skipped or withheld carry still paints as a pass, because the gate
            // already proved the way.
            NodeCarryState.Skipped -> Cell(way, 0.0, if (gate != null) Tone.Passed else Tone.None, "skipped")
            NodeCarryState.NotMeasured -> Cell(way, 0.0, if (gate != null) Tone.Passed else Tone.None, shortWithheld(carry))
            NodeCarryState.Disabled -> Cell(way, 0.0, Tone.None, "no door")
            NodeCarryState.Ok -> Cell(way, 1.0, Tone.Passed, "ok")
        }
    }

    /** The byte fraction a running carry fills its lane to; 0 without a positive `wanted`. */
    internal fun fraction(r: NodeCarryStepResult): Double {
        val w = r.wanted
        if (w == null || w <= 0) return 0.0
        // This can exceed 1, e.g. 1500 of 1000 bytes gives 1.5, which Cell clamps to a full bar.
        // Missing bytes count as 0.
        return (r.bytes ?: 0L).toDouble() / w
    }

    /** The percentage caption the mid-proof bar shows, or "measuring" without a positive `wanted`. */
    internal fun runningCaption(r: NodeCarryStepResult): String {
        val w = r.wanted
        if (w == null || w <= 0) return "measuring"
        val raw = (r.bytes ?: 0L).toDouble() / w
        // BigDecimal rounds the double's exact value half-up, e.g. 125 of 1000 bytes gives 12.5,
        // shown as "13%". The caption is not clamped, so 1500 of 1000 bytes reads "150%".
        val pct = BigDecimal(raw * 100.0).setScale(0, RoundingMode.HALF_UP).toLong()
        return "$pct%"
    }

    /** The short caption for a failed step: known words map to their caption, "http …" and
     *  "mtu …" and unknown words pass through, and "" reads "failed". */
    internal fun shortFailure(r: NodeCarryStepResult): String {
        val word = r.word ?: ""
        // Any "short…" word is split by bytes received: none (or null) reads "nothing came", some
        // reads "cut short". This is checked before the prefix pass-through and the map.
        if (word.startsWith("short")) return if ((r.bytes ?: 0L) == 0L) "nothing came" else "cut short"
        if (word.startsWith("http ") || word.startsWith("mtu ")) return word
        // Known words map to their caption, unknown words pass through unchanged, and an empty or
        // missing word reads "failed".
        return shortFailureWords[word] ?: (word.ifEmpty { "failed" })
    }

    /** Caption-sized words for a failed step, never next-step instructions. */
    val shortFailureWords: Map<String, String> = mapOf(
        "timeout" to "no answer", "no first byte" to "no data", "reset" to "dropped", "refused" to "refused",
        "camo" to "cover site", "intercept" to "stranger", "tls" to "TLS refused", "no tcp" to "no TCP",
        "not a HS" to "bad reply", "not ours" to "not ours", "no vless" to "closed early",
        "cookie" to "cookie asked", "dead" to "nothing back", "bad cert" to "bad cert",
        "not 1.3" to "not TLS 1.3", "no x25519" to "no X25519", "dns" to "no DNS", "cancelled" to "cancelled"
    )

    /** The short caption for a withheld step; unknown words pass through. */
    internal fun shortWithheld(r: NodeCarryStepResult): String = shortWithheldWords[r.word ?: ""] ?: (r.word ?: "")

    /** Caption-sized words for a withheld step. */
    val shortWithheldWords: Map<String, String> = mapOf(
        "live" to "your node", "dialling" to "dialling", "bridge" to "no bridge",
        "not asked" to "not asked", "volume" to "volume off", "only RU" to "only Russia",
        "—" to "not reached", "" to "not reached"
    )
}
