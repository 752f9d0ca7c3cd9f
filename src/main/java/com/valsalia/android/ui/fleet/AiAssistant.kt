package com.valsalia.android.ui.fleet

import com.valsalia.android.central.CentralAccess
import com.valsalia.android.journal.Journal
import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.AssistantChunk

import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Opens the Central's assistant by streaming, reporting what it is doing as it goes: that it
 * asked, how long the answer took, how many fragments came back, and where a failure happened.
 */
class AiAssistant(
    private val central: CentralAccess,
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Streams one ask from the assistant: words, then the whole answer, rethrowing any failure.
     */
    fun stream(ask: AssistantAsk): Flow<AssistantChunk> =
        flow {
            log("assistant: asking — ${AiBriefAsk.askWords(ask)}")
            // Taken before the call, so the time covers connecting as well as streaming.
            val started = clock()
            // Only Delta chunks are counted; Done and any other kind are not.
            var fragments = 0
            try {
                central.call { it.assistantBriefStream(ask) }.collect { chunk ->
                    when (chunk) {
                        is AssistantChunk.Delta -> fragments++
                        is AssistantChunk.Done -> {
                            val model = chunk.brief.model
                            log(
                                "assistant: brief in ${took(started)}s — " +
                                    "${model ?: "model unnamed"}, $fragments fragments, " +
                                    "${chunk.brief.text.length} characters",
                            )
                        }
                        else -> {}
                    }
                    // Every chunk is passed on, including kinds that are neither counted nor
                    // logged.
                    emit(chunk)
                }
            } catch (e: Throwable) {
                // Catches cancellation too; it is logged and rethrown, so the flow still stops as
                // asked.
                log("assistant: failed after ${took(started)}s and $fragments fragments — ${AiBriefAsk.failureWords(e)}")
                throw e
            }
        }

    /** Seconds elapsed since [started], to one place after the point. */
    private fun took(started: Long): String = "%.1f".format(Locale.ROOT, (clock() - started) / 1000.0)

    private companion object {
        const val TAG = "ValsaLiaUI"
    }
}
