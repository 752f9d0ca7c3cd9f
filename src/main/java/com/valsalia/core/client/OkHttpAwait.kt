package com.valsalia.core.client

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Suspends until the call's response arrives. Cancelling the coroutine cancels the call. */
internal suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
        // If the coroutine is cancelled before this resume lands, the response is never delivered,
        // so it is closed here instead of leaking.
        override fun onResponse(call: Call, response: Response) =
            cont.resume(response) { _, value, _ -> closeOnIO(value) }
    })
}

/**
 * Closes an unread [Response] on the IO dispatcher, not on the calling
 * thread, since closing may block. The close is best-effort and still
 * completes, just off the caller's thread.
 */
internal fun closeOnIO(response: Response) {
    Dispatchers.IO.asExecutor().execute { response.close() }
}
