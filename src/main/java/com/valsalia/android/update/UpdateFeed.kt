package com.valsalia.android.update

import com.valsalia.android.central.CentralAccess
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.client.awaitResponse
import com.valsalia.core.coreJson
import com.valsalia.core.logic.AndroidRelease
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the `AndroidRelease` record — from the central by default, or from the debug
 * feed-URL override when it is set.
 */
internal object UpdateFeed {
    /** Debug override for the feed address (returns a URL, or null for "use the central"). */
    @Volatile
    var debugFeedURLSource: (() -> String?)? = null

    suspend fun fetch(access: CentralAccess, http: OkHttpClient): AndroidRelease? {
        // A non-null override skips the central entirely, even when fetching from the override
        // fails.
        debugFeedURLSource?.invoke()?.let { return fetchOverride(it, http) }
        return access.call { it.androidRelease() }
    }

    private suspend fun fetchOverride(address: String, http: OkHttpClient): AndroidRelease? {
        // Any address that does not parse as an http or https URL fails here, before a request is
        // made.
        val url = address.toHttpUrlOrNull()
            ?: throw CentralClientError.Transport("the debug feed address is not an http(s) URL")
        val call = http.newCall(Request.Builder().url(url).get().build())
        val bytes = try {
            val response = call.awaitResponse()
            call.answerOnIO(response) {
                when {
                    // A 404 means the feed has no release.
                    it.code == 404 -> null
                    // Every non-2xx status other than 404 becomes a Server error carrying the
                    // status code.
                    !it.isSuccessful -> throw CentralClientError.Server(it.code, null, null, "")
                    else -> it.body.bytes()
                }
            }
        } catch (e: IOException) {
            // Cancellation masquerades as an IOException; only a live job makes this answer.
            currentCoroutineContext().ensureActive()
            // The IOException survives only as its text inside a Transport error.
            throw CentralClientError.Transport(e.toString())
        }
        // A 404 gives null here and is never decoded.
        return bytes?.let { decode(it) }
    }

    private fun decode(bytes: ByteArray): AndroidRelease =
        try {
            // decodeToString replaces malformed UTF-8 instead of throwing, so bad bytes fail in
            // JSON decoding.
            coreJson.decodeFromString(AndroidRelease.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            // Only the exception's class name is kept, not its message.
            throw CentralClientError.Decoding("AndroidRelease: ${e.let { it::class.java.simpleName }}")
        }
}
