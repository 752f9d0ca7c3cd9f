package com.valsalia.android.tunnel

import android.os.RemoteException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Реестр запросов измерений, отправленных в туннель: выдаёт номера запросов, ждёт ответы,
 * раздаёт их владельцам и отзывает запросы, оставшиеся без ответа.
 */
class MeasureAsks {
    /** Состояние связи с туннелем; пока [Link.Waiting], новые запросы ждут подъёма. */
    private val link = MutableStateFlow<Link>(Link.Waiting)
    /** Охраняет переходы [link], ожидающие запросы и последний выданный номер. */
    private val lock = Any()

    private val pending = HashMap<Int, Ask>()
    private var lastID = 0
    /** Туннель ушёл; запросы получают отказ сразу. */
    val isGone: Boolean get() = link.value is Link.Gone

    /** Туннель поднялся; запросы идут через [sender]. После закрытия ничего не меняет. */
    fun up(sender: Sender) {
        // Closed is final; up() after close() leaves the registry closed.
        synchronized(lock) { if (link.value is Link.Closed) return; link.value = Link.Up(sender) }
    }

    /** Туннель упал; уже отправленные запросы получают NO_TUNNEL, неотправленные ждут подъёма до своего таймаута. */
    fun down() {
        val swept = synchronized(lock) {
            if (link.value is Link.Closed) return
            link.value = Link.Waiting
            // Only sent requests are refused; unsent ones stay registered and keep waiting for the
            // next up().
            pending.filter { it.value.sent }.keys.map { id -> pending.remove(id)!!.also { it.settled = true } }
        }
        // Completion happens after the lock is released, so resumed awaiters never run while it is
        // held.
        swept.forEach { it.answer.complete(NO_TUNNEL) }
    }

    /** Туннель ушёл; все ожидающие запросы получают NO_TUNNEL, новые тоже отказывают сразу. */
    fun gone() {
        val swept = synchronized(lock) {
            if (link.value is Link.Closed) return
            link.value = Link.Gone
            pending.values.toList().also { it.forEach { ask -> ask.settled = true }; pending.clear() }
        }
        swept.forEach { it.answer.complete(NO_TUNNEL) }
    }

    /**
     * Передаёт ответ туннеля владельцу запроса [id]. Возвращает false, если номер неизвестен,
     * уже завершён или реестр закрыт.
     */
    fun answered(id: Int, answer: MeasureAnswer<*>): Boolean {
        val ask = synchronized(lock) {
            if (link.value is Link.Closed) return false
            pending.remove(id)?.also { it.settled = true }
        } ?: return false
        return ask.answer.complete(answer)
    }

    /**
     * Шлёт запрос в туннель, дождавшись его подъёма, и ждёт ответ не дольше [timeoutMs].
     * Возвращает ответ туннеля или отказ: CLOSED, если реестр закрыт; NO_TUNNEL, если туннель
     * ушёл или отправка не удалась; TIMED_OUT по таймауту. [onSent] получает номер запроса
     * сразу после отправки. Отправленный запрос, оставшийся без ответа, отзывается у туннеля.
     */
    suspend fun ask(what: Int, arg: Int, question: MeasureQuestion, timeoutMs: Long, onSent: ((Int) -> Unit)? = null): MeasureAnswer<*> {
        val ask = Ask(CompletableDeferred())
        val id = synchronized(lock) {
            if (link.value is Link.Closed) return CLOSED
            val taken = nextID()
            // Registered before sending, so an answer arriving right after send() finds its owner.
            pending[taken] = ask
            taken
        }
        var sentTo: Sender? = null
        try {
            // One timeout covers both waiting for the tunnel and waiting for the answer.
            return withTimeoutOrNull(timeoutMs) {
                val up = link.first { it != Link.Waiting }
                if (up !is Link.Up) return@withTimeoutOrNull if (up is Link.Gone) NO_TUNNEL else CLOSED
                val sender = up.sender
                // Marked sent before the call, so down() during send already sweeps it with
                // NO_TUNNEL rather than leaving it waiting.
                synchronized(lock) { ask.sent = true }
                // A failed send refuses at once and leaves sentTo null, so nothing is recalled.
                try { sender.send(what, id, arg, question) } catch (e: Exception) { return@withTimeoutOrNull NO_TUNNEL }
                sentTo = sender
                onSent?.invoke(id)
                ask.answer.await()
            } ?: TIMED_OUT
        } finally {
            // Ответа не было (таймаут или отмена) - отзываем запрос у туннеля; 13 - сообщение отзыва.
            val recall = synchronized(lock) { pending.remove(id); !ask.settled && link.value !is Link.Closed }
            // sentTo is still null if send threw or never ran, so only a request the tunnel
            // actually received is recalled.
            if (recall) sentTo?.let { try { it.send(TunnelMessenger.MSG_MEASURE_CANCEL, id, 0, null) } catch (e: Exception) {} }
        }
    }

    /** Отзывает один запрос, если он уже отправлен и ещё не завершён. */
    fun callOff(id: Int) {
        val sender = synchronized(lock) {
            val ask = pending[id]
            // Unsent or settled requests are not recalled, since the tunnel holds nothing for
            // them.
            if (ask == null || !ask.sent || ask.settled) return
            (link.value as? Link.Up)?.sender
        } ?: return
        try { sender.send(TunnelMessenger.MSG_MEASURE_CANCEL, id, 0, null) } catch (e: Exception) {}
    }

    /** Отзывает у поднятого туннеля все запросы сразу. */
    fun cancelAll() {
        (link.value as? Link.Up)?.let { try { it.sender.send(TunnelMessenger.MSG_MEASURE_CANCEL, CANCEL_ALL, 0, null) } catch (e: Exception) {} }
    }

    /** Закрывает реестр; все ожидающие запросы получают CLOSED, новые отказывают сразу. */
    fun close() {
        // No guard here, so repeating close() only sweeps an empty map.
        val swept = synchronized(lock) { link.value = Link.Closed; pending.values.toList().also { pending.clear() } }
        swept.forEach { it.answer.complete(CLOSED) }
    }

    private sealed class Link {
        data object Waiting : Link()
        data object Gone : Link()
        data object Closed : Link()
        class Up(val sender: Sender) : Link()
    }

    /** Ожидающий запрос; [sent] - ушёл в туннель, [settled] - ответ уже отдан, отзывать не нужно. */
    private class Ask(val answer: CompletableDeferred<MeasureAnswer<*>>) {
        var sent = false
        var settled = false
    }

    /** Канал отправки сообщений в туннель. */
    fun interface Sender {
        @Throws(RemoteException::class)
        fun send(what: Int, id: Int, arg: Int, question: MeasureQuestion?)
    }

    companion object {
        /** Номер запроса, которым отзываются все запросы сразу. */
        const val CANCEL_ALL = 0
        private val NO_TUNNEL = MeasureAnswer.Refused(MeasureRefusal.NoTunnel)
        private val CLOSED = MeasureAnswer.Refused(MeasureRefusal.Closed)
        private val TIMED_OUT = MeasureAnswer.Refused(MeasureRefusal.TimedOut)
    }

    /** Следующий номер запроса; после Int.MAX_VALUE начинает снова с 1, 0 не выдаётся. */
    private fun nextID(): Int {
        // 0 is skipped because it is CANCEL_ALL; after Int.MAX_VALUE the next number is 1.
        lastID = if (lastID == Int.MAX_VALUE) 1 else lastID + 1
        return lastID
    }
}
