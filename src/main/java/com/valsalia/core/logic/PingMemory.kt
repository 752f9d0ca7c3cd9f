package com.valsalia.core.logic

import com.valsalia.core.engines.PreConnectProber

/**
 * Короткая память по результатам проверок. Иммутабельна: каждый апдейт
 * отдаёт новую копию.
 *
 * Это не история: здесь только «каким узел отозвался в прошлый раз» и «кто молчал».
 */
data class PingMemory(
    /** Последняя успешно измеренная латентность, мс. */
    val lastMeasured: Map<Long, Int> = emptyMap(),
    /** Узлы, чья последняя проверка не удалась. */
    val silent: Set<Long> = emptySet(),
) {

    /**
     * Учесть результат предсоединяющей проверки.
     * Успешная записывает задержку (0, если она не измерена) и снимает с узла
     * пометку молчащего; неудачная помечает узел молчащим, не трогая задержку.
     */
    fun note(r: PreConnectProber.Result): PingMemory = when {
        // A success with no measured latency overwrites any earlier value with 0. A failure keeps
        // the old latency, so a silent node can still show a stale figure.
        r.ok -> copy(
            lastMeasured = lastMeasured + (r.serverID to (r.latencyMs ?: 0)),
            silent = silent - r.serverID,
        )
        else -> copy(silent = silent + r.serverID)
    }
}
