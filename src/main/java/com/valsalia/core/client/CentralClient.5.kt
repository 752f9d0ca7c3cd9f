package com.valsalia.core.client

import com.valsalia.core.coreJson
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.DeviceSettingsPatch
import com.valsalia.core.models.FamilyRoster
import com.valsalia.core.models.SpeedTestConfig
import com.valsalia.core.models.SpeedTestRun
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Authenticated client for the Central control plane, built on the shared
 * [com.valsalia.core.coreJson].
 */
class CentralClient {
    /**
     * When non-null and a valid header value, sent as the `Host` header of the control-plane probe.
     */
    @Volatile
    private var hostHeader: String? = null

    /**
     * Sends [patch] to this device's settings with a PUT and returns the resulting settings.
     */
    suspend fun putSettingsPatch(patch: DeviceSettingsPatch): DeviceSettings {
        val body = coreJson.encodeToString(DeviceSettingsPatch.serializer(), patch).encodeToByteArray()
        val req = authedRequest("/api/devices/me/settings")
            .header("Content-Type", "application/json")
            .put(body.toRequestBody(jsonType))
            .build()
        val (data, _) = send(req)
        return try {
            coreJson.decodeFromString<DeviceSettings>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("DeviceSettings", e)
        }
    }

    /**
     * Fetches this device's speed-test configuration, clamped client-side.
     */
    suspend fun speedTestConfig(): SpeedTestConfig {
        val req = authedRequest("/api/devices/me/speedtest-config").get().build()
        val (data, _) = send(req)
        val config = try {
            coreJson.decodeFromString<SpeedTestConfig>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("SpeedTestConfig", e)
        }
        // Callers only ever get the clamped config, never the raw server values.
        return config.clamped()
    }

    /**
     * Reports a completed speed-test run to the control plane — best-effort, swallowing
     * transport/HTTP failure. Returns whether the server answered with a 2xx status.
     */
    suspend fun reportSpeedTest(run: SpeedTestRun): Boolean = try {
        val body = coreJson.encodeToString(SpeedTestRun.serializer(), run).encodeToByteArray()
        val req = authedRequest("/api/devices/me/speedtest")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody(jsonType))
            .build()
        val (_, resp) = send(req)
        // Any response that reaches here outside 200..299, such as 404 or 500, reports false
        // rather than throwing.
        resp.code in 200..299
    } catch (_: Exception) {
        // catch (Exception) also catches CancellationException; ensureActive rethrows when this
        // coroutine is cancelled, and otherwise the failure becomes false.
        coroutineContext.ensureActive()   // never swallow cancellation
        false
    }

    /**
     * Liveness probe: an authenticated GET of `/api/meta` under [timeout]. Returns true once any
     * response has been read in full; any failure reads as false (a failed probe, never a thrown error).
     */
    suspend fun probeControlPlane(timeout: Duration): Boolean = try {
        val req = authedRequest("/api/meta").apply {
            // hostHeader is read once through let, so a concurrent write to the volatile field
            // cannot separate the validity check from the value sent. Invalid values are dropped,
            // and the request keeps its own Host.
            hostHeader?.let { if (it.isHeaderValue()) header("Host", it) }
        }.get().build()
        val call = clientFor(timeout).newCall(req)
        val response = call.awaitResponse()
        // True only after the whole body has been read. A stall or error mid-body throws and the
        // probe reads as false.
        readAllAndClose(response, call)
        true
    } catch (_: Exception) {
        coroutineContext.ensureActive()   // never swallow cancellation as a failed probe
        false
    }

    /**
     * Fetches this device's family roster from `GET /api/devices/me/family`.
     */
    suspend fun familyRoster(): FamilyRoster {
        val req = authedRequest("/api/devices/me/family").get().build()
        val (data, _) = send(req)
        return try {
            coreJson.decodeFromString<FamilyRoster>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("FamilyRoster", e)
        }
    }

    /** GETs the current account code (`GET /api/devices/me/code`). */
    suspend fun accountCode(): String {
        val req = authedRequest("/api/devices/me/code").get().build()
        val (data, _) = send(req)
        return try {
            coreJson.decodeFromString<CodeResponse>(data.decodeToString()).code
        } catch (e: RuntimeException) {
            throw decodingFailure("CodeResponse", e)
        }
    }

    /** POSTs `/api/devices/me/code/rotate` to rotate the account code and returns the new one. */
    suspend fun rotateAccountCode(): String {
        // The rotate request carries an empty body; only the response body matters.
        val (data, _) = postJSON("/api/devices/me/code/rotate", ByteArray(0), authed = true)
        return try {
            coreJson.decodeFromString<CodeResponse>(data.decodeToString()).code
        } catch (e: RuntimeException) {
            throw decodingFailure("CodeResponse", e)
        }
    }

    companion object {
        /**
         * The media type is parsed once and shared by every JSON request body.
         */
        private val jsonType = "application/json".toMediaType()
    }
}
