package com.valsalia.core.client

import com.valsalia.core.coreJson
import com.valsalia.core.logic.AndroidRelease
import com.valsalia.core.logic.IOSRelease
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.EventsResponse
import com.valsalia.core.models.PublicPlace
import java.net.HttpURLConnection
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP surface of the central server.
 */
class CentralClient {

    // -- Events ---------------------------------------------------------------

    /** `GET /api/devices/me/events?since=<seq>`. */
    suspend fun pollEvents(since: Long): EventsResponse {
        // Unlike askEvents, since is required here and no wait parameter is sent.
        val url = endpoint("/api/devices/me/events")
            .addQueryParameter("since", since.toString())
            .build()
        val request = authedRequest(url)
            .get()
            .build()
        val (bytes, _) = send(request)
        return try {
            // kotlinx.serialization reports malformed JSON as a SerializationException, which is a
            // RuntimeException. The catch wraps it with the expected type's name.
            coreJson.decodeFromString(EventsResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(EventsResponse::class.java.simpleName, e)
        }
    }

    /** `GET /api/devices/me/events?since=<seq>&wait=0`. A non-waiting event query. */
    suspend fun askEvents(since: Long?): EventsResponse {
        // wait=0 is always sent. since is left out entirely when null rather than sent as an empty
        // value.
        val url = endpoint("/api/devices/me/events").apply {
            addQueryParameter("wait", "0")
            if (since != null) addQueryParameter("since", since.toString())
        }.build()
        val request = authedRequest(url).get()
            .build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString(EventsResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(EventsResponse::class.java.simpleName, e)
        }
    }

    // -- Identity ---------------------------------------------------------------

    /** `GET /api/whoami`. Public, no auth; returns the caller's IP. */
    suspend fun whoami(): String {
        val request = Request.Builder()
            .url(endpoint("/api/whoami").build())
            .get()
            .build()
        val (bytes, _) = send(request)
        val response = try {
            coreJson.decodeFromString(WhoamiResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(WhoamiResponse::class.java.simpleName, e)
        }
        return response.ip
    }

    /**
     * This hits the same endpoint as whoami, but decodes the body as PublicPlace instead of
     * WhoamiResponse. It also uses no authedRequest.
     */
    suspend fun whoamiPlace(): PublicPlace {
        val request = Request.Builder()
            .url(endpoint("/api/whoami").build())
            .get()
            .build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString(PublicPlace.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(PublicPlace::class.java.simpleName, e)
        }
    }

    suspend fun iosRelease(): IOSRelease {
        // This is built without authedRequest. Unlike androidRelease, a 404 here is not treated as
        // a missing entry.
        val request = Request.Builder()
            .url(endpoint("/api/client/ios").build())
            .get()
            .build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString(IOSRelease.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(IOSRelease::class.java.simpleName, e)
        }
    }

    /** `null` if central has no Android entry (404). */
    suspend fun androidRelease(): AndroidRelease? {
        val request = Request.Builder()
            .url(endpoint("/api/client/android").build())
            .get()
            .build()
        // 404 is passed to send as an expected status so that a missing Android entry can become
        // null below. Any other status goes on to decoding.
        val (bytes, response) = send(request, setOf(HttpURLConnection.HTTP_NOT_FOUND))
        if (response.code == HttpURLConnection.HTTP_NOT_FOUND) return null
        return try {
            coreJson.decodeFromString(AndroidRelease.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(AndroidRelease::class.java.simpleName, e)
        }
    }

    // -- Settings ---------------------------------------------------------------

    suspend fun getSettings(): DeviceSettings {
        val request = authedRequest("/api/devices/me/settings").get()
            .build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString(DeviceSettings.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(DeviceSettings::class.java.simpleName, e)
        }
    }

    /**
     * The return value is decoded from the server's reply, not the argument passed in.
     */
    suspend fun putSettings(settings: DeviceSettings): DeviceSettings {
        val payload = coreJson.encodeToString(DeviceSettings.serializer(), settings)
        val request = authedRequest("/api/devices/me/settings")
            .header("Content-Type", "application/json")
            .put(payload.encodeToByteArray().toRequestBody(jsonType))
            .build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString(DeviceSettings.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(DeviceSettings::class.java.simpleName, e)
        }
    }

}
