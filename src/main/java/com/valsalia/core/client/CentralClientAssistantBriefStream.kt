package com.valsalia.core.client

import com.valsalia.core.models.AssistantChunk
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.Call
import okhttp3.Response

/**
 * Reads the response body line by line on IO, parses each line into an
 * [AssistantChunk] and emits it to [collector]. A watcher cancels [call] if the
 * scope is cancelled before the stream finished; the body is closed on IO either way.
 */
internal suspend fun assistantBriefStream(
    response: Response,
    collector: FlowCollector<AssistantChunk>,
    call: Call,
) {
    coroutineScope {
        val stopGuard = AtomicBoolean(false)
        // Started undispatched so it is already waiting before the first read, and any
        // cancellation of the scope reaches it.
        val watchdog = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                if (!stopGuard.get()) call.cancel()
            }
        }
        try {
            val source = response.body.source()
            var text = ""
            var prompt: String? = null
            while (true) {
                val line = withContext(Dispatchers.IO) { source.readUtf8Line() } ?: break
                // Lines that parse to null are skipped without an emit.
                val chunk = AssistantChunk.parse(line, text, prompt) ?: continue
                when (chunk) {
                    is AssistantChunk.Delta -> text += chunk.text
                    is AssistantChunk.Prompt -> prompt = chunk.text
                    is AssistantChunk.Done -> Unit
                }
                collector.emit(chunk)
            }
        } finally {
            // Set before cancelling the watcher so its finally sees a finished stream and leaves
            // the call alone.
            stopGuard.set(true)
            watchdog.cancel()
            // Runs on every exit, including failure and cancellation.
            closeOnIO(response)
        }
    }
}
