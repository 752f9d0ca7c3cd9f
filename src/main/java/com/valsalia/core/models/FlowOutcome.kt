package com.valsalia.core.models

/**
 * Вердикт о том, чем кончился поток, ровно настолько, насколько его можно вывести из счётчиков байтов и флагов TCP.
 */
enum class FlowOutcome(val rawValue: String) {
    Ok("ok"),
    NoAnswer("no answer"),
    Reset("reset"),
    Stalled("stalled"),
    CutAtStop("cut at stop");

    companion object {
        /** `stalledFloor` — на сколько байтов отправленное должно превышать принятое, чтобы поток считался `Stalled`. */
        fun judge(flow: RecordedFlow, stalledFloor: Long = TrafficRecording.stalledUnansweredBytes): FlowOutcome {
            // Флаги TCP учитываются только для не-UDP потоков и только если движок не отчитывается о соединениях.
            val tracksFlags = flow.protocolNumber != 17 && !flow.engine.reportsConnections
            // RST is checked before anything else, so a reset flow is Reset even if it carried
            // bytes or ended at stop.
            if (tracksFlags && flow.tcpFlags.contains(TrafficTCPFlags.rst)) return Reset

            val silent = flow.rxBytes == 0L

            /* Поток закрыт остановкой, не передав ни байта ни в одну сторону. */
            if (flow.end == RecordedFlowEnd.Stop
                && flow.txBytes == 0L
                && flow.rxBytes == 0L
            ) {
                // This must stay above the silent check: a zero-byte flow closed by stop would
                // otherwise be reported as NoAnswer.
                return CutAtStop
            }
            if (silent) return NoAnswer

            // Отправлено заметно больше, чем принято, и FIN не пришёл.
            if (tracksFlags
                && flow.txBytes > flow.rxBytes
                && flow.txBytes - flow.rxBytes >= stalledFloor
                && !flow.tcpFlags.contains(TrafficTCPFlags.fin)
            ) {
                // Example: 5000 sent, 500 received, no FIN gives a gap of 4500 ≥ 4096, so Stalled.
                return Stalled
            }
            return Ok
        }
    }
}
