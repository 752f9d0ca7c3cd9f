package com.valsalia.android.ui.speedtest

import com.valsalia.core.engines.SpeedTestTransport
import com.valsalia.core.engines.TCPPing
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink

/**
 * Transport de mesure de débit par HTTP, au-dessus d'OkHttp.
 *
 * **Download** — `GET <url>?bytes=<n>` par flux, `streams` flux en parallèle ; le
 * corps est lu par blocs dans un tampon vidé aussitôt.
 *
 * **Upload** — des `POST` consécutifs par flux, chacun diffusant au plus
 * `UPLOAD_CHUNK` octets de zéros.
 *
 * Les octets réservés auprès du [TransferMeter] sont réglés en octets réellement
 * transférés. Dès que le compteur signale la fin de la phase, tous les appels de
 * la phase sont annulés.
 *
 * Chaque `GET` porte `Cache-Control: no-cache`.
 */
class OkHttpSpeedTestTransport(
    private val http: OkHttpClient = newClient(),
    private val ping: TCPPing = SocketTCPPing(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val pingPort: Int = 443,
    private val clock: () -> Long = { System.nanoTime() },
) : SpeedTestTransport {

    override suspend fun download(
        url: HttpUrl,
        streams: Int,
        budgetBytes: Long,
        onBytes: (Long) -> Unit,
        shouldStop: (Long, Double) -> Boolean,
    ): Long {
        val meter = TransferMeter(budgetBytes, onBytes, shouldStop, clock)
        val phase = Phase()
        // Le budget se répartit entre les flux ; chacun reçoit sa part en `query`.
        coroutineScope {
            for (share in sharesOf(budgetBytes, streams)) {
                launch { downloadStream(streamURL(url, share), share, meter, phase) }
            }
        }
        // `coroutineScope` returns only once every stream has finished, so the total is final
        // here.
        return meter.total
    }

    /** Un flux de download : lit au plus `share` octets de `url`, par blocs de `READ_CHUNK`. */
    private suspend fun downloadStream(url: HttpUrl, share: Long, meter: TransferMeter, phase: Phase) {
        // Registered before execution so that a `cutAll` from another stream can reach this call.
        val call = phase.add(http.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build()))
        offCaller(io, call::cancel) {
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val source = response.body.source()
                    val sink = Buffer()
                    var remaining = share
                    while (true) {
                        // `want` never exceeds the unread part of `share`, so a stream never reads
                        // past the `bytes=` size it asked for.
                        val want = minOf(READ_CHUNK, remaining)
                        val granted = meter.claim(want)
                        // Nothing left to claim: cancelling stops the server from sending bytes
                        // that would no longer be counted.
                        if (granted <= 0) {
                            call.cancel()
                            break
                        }
                        val read = source.read(sink, granted)
                        // At end of stream `read` is -1, so the settled amount is clamped to 0 and
                        // the whole reservation goes back to the meter.
                        meter.settle(granted, max(0L, read))
                        if (read < 0) break
                        remaining -= read
                        // The data itself is dropped; only the byte counts matter.
                        sink.clear()
                        // Phase terminée : tous les appels de la phase tombent.
                        if (meter.add(read)) {
                            phase.cutAll()
                            call.cancel()
                            break
                        }
                    }
                }
            } catch (e: IOException) {
                // Annulation ou coupure en vol : les octets déjà comptés restent acquis.
            }
        }
    }

    /**
     * Phase de téléversement : `streams` flux (au moins un) enchaînent des `POST`
     * jusqu'à ce que le compteur soit épuisé ou la phase terminée.
     */
    override suspend fun upload(
        url: HttpUrl,
        streams: Int,
        budgetBytes: Long,
        onBytes: (Long) -> Unit,
        shouldStop: (Long, Double) -> Boolean,
    ): Long {
        val meter = TransferMeter(budgetBytes, onBytes, shouldStop, clock)
        val phase = Phase()
        // At least one worker, even for `streams` of zero or less.
        val workers = max(1, streams)
        // Pas d'un échange : la part d'un flux, plafonnée à `UPLOAD_CHUNK`.
        val chunk = uploadChunkFor(budgetBytes, workers)
        coroutineScope {
            repeat(workers) {
                launch {
                    // Also stops when the enclosing coroutine is cancelled.
                    while (!meter.isDone && currentCoroutineContext().isActive) {
                        // A POST that sent nothing ends this worker, whether the budget was gone
                        // or the request failed before any body byte was written.
                        if (uploadOnce(url, meter, phase, chunk) == 0L) break
                    }
                }
            }
        }
        return meter.total
    }

    /**
     * Un échange de téléversement : un `POST` de la part réservée (≤ `chunk`) du
     * budget. Rend les octets réellement envoyés (0 si le budget est épuisé avant
     * l'envoi) ; la réservation est réglée sur ces octets envoyés.
     */
    private suspend fun uploadOnce(url: HttpUrl, meter: TransferMeter, phase: Phase, chunk: Long): Long {
        val granted = meter.claim(chunk)
        if (granted <= 0) return 0L
        val body = ZeroBody(granted, meter, phase)
        val call = phase.add(
            http.newCall(Request.Builder().url(url).post(body).build()),
        )
        try {
            offCaller(io, call::cancel) {
                // La réponse est fermée aussitôt : seul l'envoi du corps compte.
                try {
                    call.execute().close()
                } catch (e: IOException) {
                    // Annulation ou coupure en vol : les octets déjà envoyés restent comptés.
                }
            }
        } finally {
            // Settling in `finally` also runs on cancellation or failure, so the reservation is
            // always reduced to `body.sent`, which may be below `granted` if the body was cut
            // short.
            meter.settle(granted, body.sent)
        }
        return body.sent
    }

    /** GET `url` et extrait la valeur de la ligne `ip=` (null si absente ou en cas d'échec). */
    override suspend fun trace(url: HttpUrl): String? {
        val call = http.newCall(
            Request.Builder().url(url).header("Cache-Control", "no-cache").build(),
        )
        return offCaller(io, call::cancel) {
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val source = response.body.source()
                    val sink = Buffer()
                    // Borne dure : seuls les `TRACE_LIMIT` premiers octets sont lus.
                    while (sink.size < TRACE_LIMIT) {
                        // Asks only for what is left below `TRACE_LIMIT`; -1 means end of body.
                        if (source.read(sink, TRACE_LIMIT - sink.size) == -1L) break
                    }
                    sink.readUtf8().lineSequence()
                        .firstOrNull { it.startsWith("ip=") }
                        ?.removePrefix("ip=")
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                }
            } catch (e: IOException) {
                // A network failure gives null, the same as a non-success response.
                null
            }
        }
    }

    /** Série de `count` pings TCP vers l'adresse résolue de `host`, espacés de `spacing`. */
    override suspend fun pingSeries(host: String, count: Int, spacing: Duration): List<Double?> {
        // If resolution gives null, the probes target `host` as given.
        val addr = ping.resolve(host) ?: host
        // `ArrayList` rejects a negative capacity; `repeat` with a negative count does nothing.
        val results = ArrayList<Double?>(max(0, count))
        repeat(count) {
            results.add(ping.probe(addr, pingPort))
            // The pause also follows the last probe.
            delay(spacing)
        }
        return results
    }

    /**
     * Appels d'une phase, pour pouvoir tous les annuler d'un coup. Liste
     * synchronisée : les flux s'y inscrivent depuis des fils différents.
     */
    private class Phase {
        private val calls = Collections.synchronizedList(mutableListOf<Call>())

        fun add(call: Call): Call = call.also(calls::add)

        /** Pare la phase : tout ce qui vit encore tombe. */
        fun cutAll() {
            // Iterating a synchronized list needs the lock, so a snapshot is taken under it and
            // the calls are cancelled outside it. The snapshot includes the call doing the cut.
            for (c in synchronized(calls) { calls.toList() }) c.cancel()
        }
    }

    /**
     * Corps de `size` octets nuls, compté bloc par bloc auprès du compteur ; lève
     * une `IOException` dès que la phase est terminée.
     */
    private class ZeroBody(
        private val size: Long,
        private val meter: TransferMeter,
        private val phase: Phase,
    ) : RequestBody() {
        /**
         * `sent` is written on the thread running `writeTo` and read on the coroutine in
         * `uploadOnce`.
         */
        @Volatile
        var sent: Long = 0L
            private set
        override fun contentType() = OCTET_STREAM
        override fun contentLength() = size
        override fun writeTo(sink: BufferedSink) {
            var remaining = size
            while (remaining > 0) {
                // `n` is at most 64 KiB, so it fits in an `Int`.
                val n = min(remaining, ZEROS.size.toLong()).toInt()
                // write + flush : les octets partent bloc par bloc au lieu de
                // s'accumuler dans le tampon.
                sink.write(ZEROS, 0, n)
                sink.flush()
                remaining -= n
                sent += n
                // Phase terminée : annule les appels de la phase et lève
                // l'IOException qui interrompt l'envoi.
                if (meter.add(n.toLong())) {
                    phase.cutAll()
                    throw IOException("speed test: the phase is over")
                }
            }
        }
        /**
         * The body feeds the meter as it writes, so it must not be replayed: a second write would
         * count the same bytes twice.
         */
        override fun isOneShot(): Boolean = true
    }

    companion object {
        /** Taille maximale d'un échange de téléversement. */
        const val UPLOAD_CHUNK: Int = 4 * 1024 * 1024
        /** Tampon de zéros partagé, source de chaque corps d'upload. */
        private val ZEROS = ByteArray(64 * 1024)
        private val OCTET_STREAM = "application/octet-stream".toMediaType()
        /** Taille d'une lecture du download. */
        private const val READ_CHUNK = 64L * 1024
        /** Nombre maximal d'octets lus d'une réponse trace. */
        private const val TRACE_LIMIT = 16L * 1024

        /**
         * Découpe le budget entre `streams` flux (au moins un) ; le reste va aux
         * premiers flux. Par exemple 10 octets sur 3 flux donnent `[4, 3, 3]`.
         */
        internal fun sharesOf(budget: Long, streams: Int): List<Long> {
            // `streams` of zero or less still yields one share; a negative budget gives shares of
            // 0.
            val count = max(1, streams)
            val total = budget.coerceAtLeast(0)
            val base = total / count
            // `extra` is below `count`, which is an `Int`, so the conversion cannot lose bits.
            val extra = (total % count).toInt()
            return List(count) { i -> base + if (i < extra) 1 else 0 }
        }

        /** Part arrondie au supérieur d'un flux : couvre la plus grande part de [sharesOf]. */
        internal fun shareOf(budget: Long, streams: Int): Long {
            val count = max(1, streams).toLong()
            // Ceiling division, e.g. 10 over 3 gives 4, matching the largest share of `sharesOf`.
            return ((budget.coerceAtLeast(0) + count - 1) / count)
        }

        /** URL d'un flux de download : `bytes=<share>` en paramètre de requête. */
        internal fun streamURL(url: HttpUrl, share: Long): HttpUrl =
            url.newBuilder().setQueryParameter("bytes", share.toString()).build()

        /** Pas d'un échange de téléversement : la part d'un flux, plafonnée à `UPLOAD_CHUNK`. */
        internal fun uploadChunkFor(budget: Long, streams: Int): Long =
            min(UPLOAD_CHUNK.toLong(), shareOf(budget, streams))

        /**
         * Client par défaut : HTTP/1.1, sans réutilisation de connexion, sans
         * nouvelle tentative, délais de 20 s.
         */
        fun newClient(): OkHttpClient =
            OkHttpClient.Builder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .retryOnConnectionFailure(false)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
    }
}

/**
 * Run blocking I/O on the requested dispatcher and cancel the blocking call if
 * the caller is cancelled.
 */
suspend fun <T> offCaller(
    io: CoroutineDispatcher,
    cut: () -> Unit,
    block:
        () -> T,
): T = coroutineScope {
    val work = async(io) { block() }
    try {
        work.await()
    } catch (cancelled: CancellationException) {
        // coroutineScope still waits for the blocked child, so cut() must abort it or cancelling
        // hangs until block returns.
        cut()
        throw cancelled
    }
}
