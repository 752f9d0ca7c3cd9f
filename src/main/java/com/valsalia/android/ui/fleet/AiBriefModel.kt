package com.valsalia.android.ui.fleet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.models.AssistantBrief
import com.valsalia.core.models.AssistantChunk
import com.valsalia.core.models.AssistantStyle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Drives the AI brief panel: the chosen style, the in-flight stream, the finished brief, the Show
 * prompt toggle, and the copy flag. Loads lazily via [ask]. A transport failure on the first call
 * retries once after a short pause; any later failure surfaces as [failure].
 *
 * [stream] produces the chunk stream for a style; [scope] runs it.
 */
class AiBriefModel(
    private val stream: (AssistantStyle) -> Flow<AssistantChunk>,
    private val scope: CoroutineScope,
    private val styles: AiBriefStyles,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    // An unset or unrecognised stored value falls back to Plain.
    var style: AssistantStyle by mutableStateOf(AssistantStyle.fromRawValue(styles.raw) ?: AssistantStyle.Plain)
        private set
    var brief: AssistantBrief? by mutableStateOf(null)
        private set

    /** Accumulating streamed answer while the model writes; null once loading ends. */
    var writing: String? by mutableStateOf(null)
        private set

    var failure: String? by mutableStateOf(null)
        private set
    var loading: Boolean by mutableStateOf(false)
        private set
    var prompt: String? by mutableStateOf(null)
        private set
    var showingPrompt: Boolean by mutableStateOf(false)
        private set

    /** True just after a successful copy, drives the "Copied" flash. */
    var copied: Boolean by mutableStateOf(false)
        private set

    private var job: Job? = null

    /** Start loading the brief unless a load is already running. */
    fun ask() {
        // Calls while a load is running are dropped; chooseStyle replaces the running load instead.
        if (job?.isActive == true) return
        job = scope.launch { load() }
    }

    /** Switch style and load its brief; re-selecting the current style is a no-op. */
    fun chooseStyle(next: AssistantStyle) {
        if (next == style) return
        style = next
        styles.raw = next.rawValue
        val previous = job
        previous?.cancel()
        job = scope.launch {
            previous?.join()
            load()
        }
    }

    /** Flip the prompt panel unless there is no prompt yet. */
    fun togglePrompt() {
        if (prompt == null) return
        showingPrompt = !showingPrompt
    }

    /** Copy the prompt via [copy] and flash the confirmation. */
    fun copyPrompt(copy: (String) -> Unit) {
        val value = prompt ?: return
        copy(value)
        copied = true
        // Cancel the previous timer so a repeat copy restarts the full 1.5 s flash instead of
        // being cleared early.
        copiedJob?.cancel()
        copiedJob = scope.launch {
            pause(COPIED_FOR_MS)
            copied = false
        }
    }

    fun close() {
        job?.cancel()
        copiedJob?.cancel()
    }

    private var copiedJob: Job? = null

    private suspend fun load() {
        loading = true
        // The prompt panel starts hidden for each load.
        showingPrompt = false
        // Allows exactly one retry, so there are at most two attempts, one second apart.
        var retried = false
        try {
            while (true) {
                try {
                    // Clear partial text so a retried attempt does not append to the failed
                    // attempt's deltas.
                    writing = null
                    stream(style).collect { chunk ->
                        when (chunk) {
                            is AssistantChunk.Prompt -> prompt = chunk.text
                            is AssistantChunk.Delta -> writing = (writing ?: "") + chunk.text
                            is AssistantChunk.Done -> {
                                brief = chunk.brief
                                // Keep an earlier Prompt chunk when the finished brief carries no
                                // prompt.
                                chunk.brief.prompt?.let { prompt = it }
                                failure = null
                            }
                        }
                    }
                    return
                } catch (e: CancellationException) {
                    // Rethrow so that cancellation from close() ends the load instead of being
                    // caught below and shown as a failure.
                    throw e
                } catch (e: Exception) {
                    // Errors outside the client's own types get a generic message and no retry.
                    if (e !is CentralClientError) {
                        brief = null
                        failure = "Couldn't get the brief."
                        return
                    }
                    // Only transport errors retry; a second one falls through to the client's
                    // message.
                    if (e is CentralClientError.Transport && !retried) {
                        retried = true
                        pause(RETRY_AFTER_MS)
                        continue
                    }
                    brief = null
                    failure = e.friendlyMessage()
                    return
                }
            }
        } finally {
            // Reset the spinner however the load ends, including cancellation, so it never sticks.
            loading = false
            writing = null
        }
    }

    companion object {
        const val RETRY_AFTER_MS = 1_000L
        const val COPIED_FOR_MS = 1_500L
    }
}
