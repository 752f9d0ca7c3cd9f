package com.valsalia.android.update

import android.util.Log
import com.valsalia.core.client.awaitResponse
import com.valsalia.core.logic.AndroidUpdateCheck
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads an offered update's APK. At most one download runs at a time.
 * The body is streamed into a `.part` sibling, capped at a byte limit and
 * hashed on the way; it is renamed to `<name>.apk` only once its SHA-256
 * equals the offer's.
 */
object ApkDownload {
    private const val TAG = "ApkDownload"

    /** The largest update that may be downloaded. */
    const val MAX_BYTES = 200L * 1024 * 1024

    /** The sibling the answer grows in until it is verified. */
    private const val PART = ".part"

    /** Files owned by the download, recognized by their name (`ValsaLia-*.apk`, `.part` included). */
    private val ownFile = Regex("""ValsaLia-.*\.apk.*""")

    /** The file this process already downloaded, with the offer and directory it was made for. */
    private data class Finished(val offer: AndroidUpdateCheck.Offer, val dir: File, val apk: File)

    /**
     * Read and written only while holding gate.
     */
    private var finished: Finished? = null

    /** The shared client; it does not follow redirects that switch between HTTP and HTTPS. */
    private val shared: OkHttpClient by lazy { build() }
    fun client(): OkHttpClient = shared

    private fun build(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    /** This build's file name. */
    fun fileName(build: Long): String = "ValsaLia-$build.apk"

    /** Lets one download or discard run at a time. */
    private val gate = Mutex()

    /**
     * Downloads [offer]'s APK into [dir], or hands out the file this process
     * already downloaded for the same offer and directory if it is still there.
     *
     * @param dir The directory the download's files are kept in.
     * @param limit The most bytes the answer may have.
     * @param progress Gets a fraction from 0 to 1, or null while the size is
     *   unknown, on the caller's dispatcher when it has one.
     */
    suspend fun download(
        http: OkHttpClient,
        offer: AndroidUpdateCheck.Offer,
        dir: File,
        limit: Long = MAX_BYTES,
        progress: (Float?) -> Unit,
    ): Result = gate.withLock {
        // The earlier download is reused only for the same offer and directory.
        finished?.let { done ->
            if (done.offer == offer && done.dir == dir && withContext(Dispatchers.IO) { done.apk.isFile }) {
                Log.i(TAG, "build ${offer.build}: the file this process already downloaded for this offer — handed out again, no request")
                return Result.Done(done.apk)
            }
        }
        // Forgotten before fetching, because the folder is cleared first and a failed download
        // must not leave a stale entry.
        finished = null
        fetch(http, offer, dir, limit, progress).also { outcome ->
            if (outcome is Result.Done) finished = Finished(offer, dir, outcome.apk)
        }
    }

    /** Deletes [apk] and forgets it if it is the remembered download; true once the file is gone. */
    suspend fun discard(apk: File): Boolean = gate.withLock {
        if (finished?.apk == apk) finished = null
        // A file that is already absent still counts as discarded.
        withContext(Dispatchers.IO) { apk.delete() || !apk.exists() }
    }

    /** The download's work, once only one may work. */
    private suspend fun fetch(
        http: OkHttpClient,
        offer: AndroidUpdateCheck.Offer,
        folder: File,
        maximum: Long,
        progress: (Float?) -> Unit,
    ): Result {
        val apk = File(folder, fileName(offer.build))
        val part = File(folder, "${fileName(offer.build)}$PART")
        var outcome: Result? = null
        try {
            outcome = attempt(http, offer, folder, part, apk, maximum, progress)
            return outcome
        } finally {
            // Anything but a verified file leaves neither the part nor the APK behind.
            if (outcome !is Result.Done) {
                // NonCancellable lets the cleanup finish even when the download was cancelled.
                // Without it, a cancelled coroutine could leave a half-written part behind.
                withContext(NonCancellable + Dispatchers.IO) {
                    part.delete()
                    apk.delete()
                }
            }
            // A null outcome means attempt threw or was cancelled before returning.
            Log.i(TAG, "build ${offer.build}: ${outcome ?: "no result (cancelled, or thrown)"}")
        }
    }

    private suspend fun attempt(
        http: OkHttpClient,
        offer: AndroidUpdateCheck.Offer,
        folder: File,
        part: File,
        apk: File,
        maximum: Long,
        progress: (Float?) -> Unit,
    ): Result {
        // Captured before any switch to Dispatchers.IO, so progress can later be sent back to the
        // caller's dispatcher.
        val interceptor = coroutineContext[ContinuationInterceptor]
        // Progress is reported on the caller's dispatcher, when it has one.
        val tell: suspend (Float?) -> Unit = { value ->
            if (interceptor != null) withContext(interceptor) { progress(value) } else progress(value)
        }
        // Clearing removes every file matching ownFile, including an earlier build's APK, so only
        // one download's files exist at a time.
        if (!withContext(Dispatchers.IO) { clear(folder) }) return Result.Storage

        // A plain GET of the offered URL.
        val call = http.newCall(Request.Builder().url(offer.apkURL).get().build())
        val answer: Response = try {
            call.awaitResponse()
        } catch (unreachable: IOException) {
            // A cancelled coroutine throws its cancellation here rather than reporting the failure
            // as a network error.
            coroutineContext.ensureActive()
            return Result.Network
        }
        return call.answerOnIO(answer) { body ->
            receive(body, offer, part, apk, maximum, tell)
        }
    }

    /**
     * Streams the answer into [part] under the byte cap, hashing as it goes;
     * the file becomes [apk] only if the hash matches the offer's.
     */
    private suspend fun CoroutineScope.receive(
        answer: Response,
        offer: AndroidUpdateCheck.Offer,
        part: File,
        apk: File,
        maximum: Long,
        tell: suspend (Float?) -> Unit,
    ): Result {
        if (!answer.isSuccessful) return Result.Http(answer.code)
        val body = answer.body
        // contentLength() is -1 when the size is unknown. A declared 0 is also treated as unknown
        // for progress.
        val promised = body.contentLength() // -1 = none
        if (promised > maximum) {
            Log.w(TAG, "build ${offer.build}: the answer says $promised bytes, more than any update may be ($maximum)")
            return Result.Storage
        }
        val sha = MessageDigest.getInstance("SHA-256")
        val out = try {
            FileOutputStream(part)
        } catch (nowhere: IOException) {
            return Result.Storage
        }
        try {
            val source = body.byteStream()
            val buffer = ByteArray(64 * 1024)
            // 0 when the size is known, otherwise null (indeterminate).
            tell(if (promised > 0) 0f else null)
            var received = 0L
            var announced = 0L
            while (true) {
                // Checked once per chunk so cancellation stops the read loop between reads.
                ensureActive()
                val got = try {
                    source.read(buffer)
                } catch (unreachable: IOException) {
                    ensureActive()
                    return Result.Network
                }
                if (got < 0) break
                val grown = received + got
                // Checked before writing, so the part never holds more than maximum bytes even
                // when the server sends more than it declared.
                if (grown > maximum) {
                    Log.w(TAG, "build ${offer.build}: the body goes past $maximum bytes, more than any update may be")
                    return Result.Storage
                }
                received = grown
                sha.update(buffer, 0, got)
                try {
                    out.write(buffer, 0, got)
                } catch (full: IOException) {
                    return Result.Storage
                }
                if (promised > 0) {
                    // Reported only when a new whole percent is reached.
                    val percent = (received * 100 / promised).coerceAtMost(100)
                    if (percent > announced) {
                        announced = percent
                        tell((received.toFloat() / promised).coerceAtMost(1f))
                    }
                }
            }
        } finally {
            // The file is closed whatever the outcome.
            try {
                out.close()
            } catch (ignore: IOException) {
            }
        }
        // The digest is lowercase hex compared exactly, so offer.sha256 must be 64 lowercase hex
        // characters to match.
        if (hex(sha.digest()) != offer.sha256) return Result.Mismatch
        // Any existing APK is removed first so the rename does not meet a file at the target path.
        if (apk.exists() && !apk.delete()) return Result.Storage
        if (!part.renameTo(apk)) return Result.Storage
        return Result.Done(apk)
    }

    /**
     * Deletes the download's files in [dir] after the update.
     *
     * @return How many files were deleted.
     */
    fun dropLeftovers(dir: File): Int {
        val leftovers = try {
            dir.listFiles { file -> ownFile.matches(file.name) }
        } catch (denied: SecurityException) {
            Log.w(TAG, "after the update: the download directory could not be read (${denied.javaClass.simpleName})")
            null
        } ?: return 0
        var removed = 0
        for (leftover in leftovers) {
            // A file that vanished before it could be deleted is neither counted nor warned about.
            if (leftover.delete()) removed++ else if (leftover.exists()) {
                Log.w(TAG, "after the update: a download's file could not be deleted")
            }
        }
        Log.i(TAG, "after the update: $removed file(s) of the download deleted")
        return removed
    }

    /**
     * Deletes only the download's own files (`ValsaLia-*.apk`, `.part` ones
     * included) in [dir], creating the directory if needed.
     *
     * @return Whether [dir] is ready to receive a download.
     */
    private fun clear(dir: File): Boolean {
        if (!dir.isDirectory && !dir.mkdirs()) return false
        // listFiles returns null when the directory cannot be listed, and that counts as not
        // ready.
        for (leftover in dir.listFiles { file -> ownFile.matches(file.name) } ?: return false) {
            // A file already gone counts as deleted. Only one that is still present makes the
            // directory not ready.
            if (!leftover.delete() && leftover.exists()) return false
        }
        return true
    }

    /**
     * Each byte becomes two lowercase digits, with a negative byte taken as unsigned, so -1 gives
     * "ff" and 10 gives "0a".
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** The outcome of a download. */
    sealed interface Result {
        /** Verified, at its final path. */
        data class Done(val apk: File) : Result

        /** The server answered with a non-success status. */
        data class Http(val code: Int) : Result

        /** The answer is over the limit, or the directory or file could not be prepared or written. */
        data object Storage : Result

        /** The request or the body could not be read. */
        data object Network : Result

        /** The answer arrived whole, but its SHA-256 differs from the offer's. */
        data object Mismatch : Result
    }
}

/**
 * [block] を [response] で呼び出すサスペンド関数。
 * [block] が完了またはキャンセル後に [Response] が自動的に閉じられ、リソースが解放されます。
 *
 * @receiver Call
 * @param [response] [block] に渡されるレスポンス。
 * @param [block] サスペンド関数。
 * @return [block] の戻り値。
 */
suspend fun <T> Call.answerOnIO(response: Response, block: suspend CoroutineScope.(Response) -> T): T {
    try {
        // キャンセル処理できる範囲内でコルーチンを開始する。
        return readingOnIO { block(response) }
    } finally {
        // レスポンスを確実に閉じます。
        // NonCancellable コンテキスト内なので、キャンセル中でもクローズ処理は中断されません。
        withContext(NonCancellable + Dispatchers.IO) {
            response.close()
        }
    }
}

// キャンセル処理できる範囲内でコルーチンを開始する
suspend fun <T> Call.readingOnIO(block: suspend CoroutineScope.() -> T): T =
    coroutineScope {
        // Shared by two coroutines that may run on different threads.
        val finished = AtomicBoolean(false)
        // UNDISPATCHED: 呼び出し側のコルーチン上ですぐに開始し、awaitCancellation() でサスペンドさせます。
        // このスコープがキャンセルされたとき、block がまだ終わっていなければ Call もキャンセルします。
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // キャンセルがない限り、このコルーチンはここで中断されます。
                awaitCancellation()
            } finally {
                if (!finished.get()) {
                    // Cancelling the Call makes blocking reads inside block fail, so the IO work
                    // ends instead of outliving the cancelled scope.
                    this@readingOnIO.cancel()
                }
            }
        }

        try {
            withContext(Dispatchers.IO, block)
        } finally {
            // Set before cancelling the watcher so its finally block sees completion and leaves
            // the Call alone after a normal or failed return.
            finished.set(true)
            watcher.cancel()
        }
    }
