package com.valsalia.android.update

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response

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
