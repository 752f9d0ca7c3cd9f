package com.valsalia.core.logic

import com.valsalia.core.trimmingWhitespacesAndNewlines
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.RealityParams
import com.valsalia.core.models.Server

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Node carry card: the parameters shown for one node's ladder result, and how they are titled.
 */
object NodeCarryCard {
    /** Parameter: one name under a group label, with its status, value and sentence. */
    data class Parameter(
        val step: NodeCarryStep,
        val group: String,
        val name: String,
        val status: Status,
        val value: String = "",
        val sentence: String = "",
    )

    /** Parameter status, with the raw value used for the status mark. */
    enum class Status(val rawValue: String) {
        Passed("passed"),
        Failed("failed"),
        OurFault("our fault"),
        Measuring("measuring"),
        Waiting("waiting"),
        Withheld("withheld"),
        Skipped("skipped"),
        NoSuchDoor("no such door"),
        NotReached("not reached");
    }

    /**
     * Download size assumed in the clamped rung's name when the result does not carry `wanted`.
     */
    const val tcpBytesFallback = 102_400L

    /** Note shown for the node the user is connected to. */
    const val connectedNote =
        "You are connected to this node, so it is not measured: a handshake from here would " +
            "move its endpoint and drop your session, and everything else would measure the tunnel " +
            "rather than the road to it."

    /**
     * Node identity line: name and host through a middle dot.
     */
    fun identityLine(row: NodeCarryRow, server: Server?): String =
        listOfNotNull(row.serverName, host(server)).joinToString(" · ")

    /** The trimmed provider of the server, `null` if there is no server or the provider is blank. */
    fun host(server: Server?): String? =
        server?.provider?.trimmingWhitespacesAndNewlines()?.takeIf { it.isNotEmpty() }

    /**
     * The parameters of a node's card in display order; empty for the active row.
     *
     * The cover name for the camouflage step comes from the node's VLESS-REALITY transport.
     */
    fun parameters(row: NodeCarryRow, server: Server? = null): List<Parameter> {
        // The node in use is not measured, so its card lists no parameters.
        if (row.isActive) return emptyList()
        val has = row.steps[NodeCarryStep.Camouflage] != null
        // Only the first VLESS-REALITY transport is used. With none, or with no server name in it,
        // the camouflage title uses the generic wording.
        val painted = server?.transports
            ?.firstOrNull { it.protocolName == "vless-reality" }
            ?.let { RealityParams.from(it.params)?.serverName }
        val order = buildList {
            add(NodeCarryStep.FrontCarry)
            add(NodeCarryStep.VlessAPI)
            add(NodeCarryStep.AwgHandshake)
            add(NodeCarryStep.AwgTCP)
            // The size search and the clamped rung are shown only where the ladder ran them.
            if (row.steps[NodeCarryStep.Pmtu] != null) add(NodeCarryStep.Pmtu)
            if (row.steps[NodeCarryStep.AwgTCPClamped] != null) add(NodeCarryStep.AwgTCPClamped)
            add(NodeCarryStep.RealityAuth)
            // The cover-site fit is shown only where the ladder ran it.
            if (has) add(NodeCarryStep.Camouflage)
            add(NodeCarryStep.VlessCarry)
            add(NodeCarryStep.XhttpAuth)
            add(NodeCarryStep.XhttpCarry)
            add(NodeCarryStep.WsAuth)
            add(NodeCarryStep.WsCarry)
            add(NodeCarryStep.ApigwAuth)
            add(NodeCarryStep.ApigwCarry)
        }
        // The list order is the display order, and every step in it gets a parameter even if it
        // has no result yet.
        return order.map { parameter(it, row, cover = painted) }
    }

    /** One parameter: title, status, value and sentence. */
    internal fun parameter(
        step: NodeCarryStep,
        row: NodeCarryRow,
        cover: String? = null,
    ): Parameter {
        val result = row.steps[step]
        val title = title(
            step = step,
            wanted = result?.wanted,
            // The clamped rung names the packet size the search found.
            mtu = result?.mtu,
            cover = cover,
        )
        val group = title.group
        val name = title.name
        // A step with no result yet shows as waiting, with its title still filled in.
        val stepResult = result ?: return Parameter(step, group, name, Status.Waiting)
        return when (stepResult.state) {
            NodeCarryState.Pending -> Parameter(step, group, name, Status.Waiting)
            // While a download runs, the value is the share of `wanted` that has arrived.
            NodeCarryState.Running -> {
                val wanted = stepResult.wanted
                // With no positive `wanted` there is no percentage, which also avoids dividing by
                // zero, and the value is empty. Example: 51_200 of 102_400 bytes gives 50.0, shown
                // as "50%".
                val percent = if (wanted != null && wanted > 0) {
                    val bytes = stepResult.bytes ?: 0L
                    bytes.toDouble() / wanted.toDouble() * 100.0
                } else null
                val sentence = percent?.let { "${roundedHalfAway(it)}%" } ?: ""
                Parameter(step, group, name, Status.Measuring, sentence)
            }
            NodeCarryState.Ok -> Parameter(
                step,
                group,
                name,
                Status.Passed,
                withByteClocks(passedValue(stepResult), stepResult),
                stepResult.detail,
            )
            NodeCarryState.Failed -> Parameter(
                step,
                group,
                name,
                Status.Failed,
                withByteClocks(failedValue(stepResult), stepResult),
                stepResult.detail,
            )
            NodeCarryState.Ours -> Parameter(step, group, name, Status.OurFault, stepResult.word ?: "", stepResult.detail)
            // The detail is passed as the value here, not as the sentence.
            NodeCarryState.Skipped -> Parameter(step, group, name, Status.Skipped, stepResult.detail)
            NodeCarryState.NotMeasured -> {
                // A missing word or a bare dash means the ladder never reached this step. The
                // detail then becomes the value and the sentence stays empty. Any other word is a
                // reason for holding the step back: it is shown as the value, with the detail as
                // the sentence.
                val empty = stepResult.word.isNullOrEmpty() || stepResult.word == "—"
                Parameter(
                    step,
                    group,
                    name,
                    if (empty) Status.NotReached else Status.Withheld,
                    value = if (empty) stepResult.detail else withheldValue(stepResult),
                    sentence = if (empty) "" else stepResult.detail,
                )
            }
            // The detail becomes the value, and the sentence stays empty.
            NodeCarryState.Disabled ->
                Parameter(step, group, name, Status.NoSuchDoor, stepResult.detail)
        }
    }

    /**
     * A parameter title: the group label and the name.
     */
    data class Title(val group: String, val name: String)

    internal fun title(
        step: NodeCarryStep,
        wanted: Long? = null,
        cover: String? = null,
        mtu: Long? = null,
    ): Title = when (step) {
        /**
         * Integer division truncates. The default 32_768 reads "32 KB", and 50_000 would read "48
         * KB".
         */
        NodeCarryStep.FrontCarry ->
            Title(
                "API",
                "${(wanted ?: 32_768L) / 1024} KB through the front port",
            )
        NodeCarryStep.VlessAPI ->
            Title(
                "API",
                "${(wanted ?: 32_768L) / 1024} KB through the proxy rung",
            )
        NodeCarryStep.ApigwAuth ->
            Title("APIGW", "TLS to the API Gateway door")
        NodeCarryStep.ApigwCarry ->
            Title("APIGW", "100 KB through the API Gateway door")
        NodeCarryStep.RealityAuth ->
            Title("VLESS", "REALITY handshake accepted as ours")
        NodeCarryStep.VlessCarry ->
            Title(
                "VLESS",
                "100 KB through the proxy rung",
            )
        NodeCarryStep.AwgHandshake ->
            Title("AWG", "AmneziaWG handshake")
        NodeCarryStep.AwgTCP ->
            Title("AWG", "100 KB over TCP inside the session")
        NodeCarryStep.Camouflage -> Title(
            "VLESS",
            if (cover == null) "the cover name is fit as a VLESS mask"
            else "$cover is fit as a VLESS mask",
        )
        NodeCarryStep.Pmtu ->
            Title("AWG", "largest packet the AWG session passes")
        /**
         * Without `wanted` the fallback of 102_400 reads "100 KB". Without `mtu` the name falls
         * back to "the size found".
         */
        NodeCarryStep.AwgTCPClamped -> Title(
            "AWG",
            "${(wanted ?: tcpBytesFallback) / 1024} KB over TCP clamped to " +
                (mtu?.let { "$it bytes" } ?: "the size found"),
        )
        NodeCarryStep.XhttpAuth ->
            Title("XHTTP", "REALITY handshake accepted as ours")
        NodeCarryStep.XhttpCarry ->
            Title(
                "XHTTP",
                "100 KB through the proxy rung",
            )
        NodeCarryStep.WsAuth ->
            Title("WS", "Cloudflare TLS answers for our name")
        NodeCarryStep.WsCarry ->
            Title("WS", "100 KB through VMess over WebSocket")
    }

    /** Value of a failed parameter: the failure reason, followed by how long the step took when that is known. */
    internal fun failedValue(r: NodeCarryStepResult): String {
        val reason = failureValue(r)
        // A missing or zero duration leaves the reason on its own.
        val ms = r.ms?.takeIf { it > 0 } ?: return reason
        // "in" when some bytes arrived, because the time covers a partial transfer; "after" when
        // nothing arrived, because it is only the time spent waiting.
        val joiner = if ((r.bytes ?: 0L) > 0L) " in " else " after "
        return reason + joiner + duration(ms)
    }

    /** Appends the byte clocks when they are known: "first byte 20 ms · last byte 74 s". */
    internal fun withByteClocks(value: String, r: NodeCarryStepResult): String {
        val clocks = buildList {
            r.firstByteMs?.let { add("first byte ${duration(it)}") }
            // A passed value already states its duration, so a passed step gets only the
            // first-byte clock.
            if (r.state != NodeCarryState.Ok) {
                r.lastByteMs?.let { add("last byte ${duration(it)}") }
            }
        }
        if (clocks.isEmpty()) return value
        val line = clocks.joinToString(" · ")
        return if (value.isEmpty()) line else "$value · $line"
    }

    /** Value of a passed parameter, such as `100 KB in 236 ms · 868 kb/s`. */
    internal fun passedValue(r: NodeCarryStepResult): String {
        val reading = buildList {
            r.bytes?.takeIf { it >= 1024 }?.let { add("${it / 1024} KB") }
            // Counts below 1024 bytes are dropped. When no KB figure comes first, the duration
            // stands alone without "in".
            r.ms?.let { add(if (isEmpty()) duration(it) else "in ${duration(it)}") }
        }.joinToString(" ")
        // The rate is in kilobits per second.
        val rate = r.kbps?.let { if (it >= 1000) "${oneDecimal(it / 1000.0)} Mb/s" else "$it kb/s" }
            ?: return reading
        return if (reading.isEmpty()) rate else "$reading · $rate"
    }

    /** One interval in milliseconds below a second, otherwise in seconds with one decimal. */
    fun duration(ms: Long): String =
        if (ms < 1000) "$ms ms" else "${oneDecimal(ms / 1000.0)} s"

    /** Value line of a failed parameter: the verdict word in plain words. */
    fun failureValue(r: NodeCarryStepResult): String {
        val word = r.word.orEmpty()
        val bytes = r.bytes
        val wanted = r.wanted
        // This branch needs a positive `wanted`; otherwise the word falls through to the cases
        // below. Example: 51_200 of 102_400 bytes reads "50 KB of 100 KB arrived". Below 1024
        // bytes, the count is shown in bytes.
        if (word.startsWith("short") && bytes != null && wanted != null && wanted > 0) {
            val has = if (bytes < 1024) "$bytes bytes" else "${bytes / 1024} KB"
            return "$has of ${wanted / 1024} KB arrived"
        }
        when (word) {
            "no vless" -> return "node closed before answering"
            "dead" -> return "nothing came back"
            "no first byte" -> return "nothing arrived"
            "timeout" -> return "no answer"
            "reset" -> return "connection dropped"
            "refused" -> return "connection refused"
            "not 1.3" -> return "not TLS 1.3"
            "no x25519" -> return "no X25519"
            "intercept" -> return "a stranger's certificate answered"
            "bad cert" -> return "certificate invalid"
            "tls" -> return "TLS refused"
            "not ours" -> return "reply did not authenticate"
            "not a HS" -> return "reply was not a handshake"
            "camo" -> return "cover site answered"
            "cancelled" -> return "cancelled"
            "cookie" -> return "node asked for a cookie"
        }
        if (word.startsWith("http ")) {
            // The last non-empty token is the code, so "http 403" becomes "status 403".
            val code = word.split(" ").lastOrNull { it.isNotEmpty() }
            if (code != null) return "status $code"
        }
        if (word.startsWith("mtu ")) {
            val code = word.split(" ").lastOrNull { it.isNotEmpty() }
            if (code != null) return "$code bytes at most"
        }
        // An unknown word is shown as it stands. An empty word becomes "failed".
        return if (word.isEmpty()) "failed" else word
    }

    /** Value of a withheld parameter: the reason the step was not measured. */
    internal fun withheldValue(r: NodeCarryStepResult): String {
        // A missing word or a bare dash falls back to the detail. Unknown words are shown as they
        // stand.
        when (r.word.orEmpty()) {
            "", "—" -> return r.detail
            "only RU" -> return "only Russia rides the tunnel"
            "bridge" -> return "needs the Go bridge"
            "dialling" -> return "being dialled right now"
            "volume" -> return "volume is off on cellular"
            "live" -> return "the node you are on"
        }
        return r.word ?: ""
    }

    /**
     * Rounding works on the exact binary value of the double, and ties go to the even digit, so
     * 1.25 becomes "1.2".
     */
    private fun oneDecimal(value: Double): String =
        BigDecimal(value).setScale(1, RoundingMode.HALF_EVEN).toPlainString()

    /**
     * Halves round away from zero, so 12.5 becomes 13.
     */
    private fun roundedHalfAway(value: Double): Long =
        BigDecimal(value).setScale(0, RoundingMode.HALF_UP).toLong()
}
