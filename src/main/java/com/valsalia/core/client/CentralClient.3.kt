package com.valsalia.core.client

import com.valsalia.core.coreJson
import com.valsalia.core.models.BYONode
import com.valsalia.core.models.DeviceListItem
import com.valsalia.core.models.DeviceStats
import com.valsalia.core.models.MeInfo
import com.valsalia.core.models.MessagesResponse
import com.valsalia.core.models.SignInHistory
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * CentralClient — the typed HTTP client for the central API: connect-intent,
 * BYO nodes, device stats and info, the device list, messages, sign-in history,
 * the setting toggles and push tokens.
 */
public class CentralClient(
    private val baseURL: String,
    private val http: OkHttpClient = defaultHttpClient(),
) {

    // --- Connect-intent --------------------------------------------------------

    /**
     * POST /api/devices/me/connect-intent — sends the server id and family.
     *
     * 503 and 404 responses are accepted besides success and decoded into an
     * [IntentResult] too. A body that doesn't decode throws: a 503/404 as
     * [CentralClientError.Server], any other status as [CentralClientError.Decoding].
     */
    public suspend fun connectIntent(serverID: Long, family: String): IntentResult {
        // For example, serverID 42 with family f produces {"server_id":42,"family":f}. Both values
        // are sent unchecked.
        val body = buildJsonObject {
            put("server_id", serverID)
            put("family", family)
        }
        val req = authedRequest("/api/devices/me/connect-intent")
            .header("Content-Type", "application/json")
            .post(bytes(body).toRequestBody(jsonType))
            .build()
        // 503 and 404 are accepted so their bodies can be decoded as well.
        val (data, response) = send(
            req,
            alsoAccepting = setOf(503, 404),
            timeout = intentTimeout,
        )
        // IntentResult.read yields null when the body doesn't decode. The error type then depends
        // on the status: an accepted 503/404 becomes a Server error carrying the raw body text,
        // and every other status becomes a Decoding error.
        return IntentResult.read(response.code, data)
            ?: if (response.code == 503 || response.code == 404) {
                // An undecodable 503/404 body surfaces as a server error.
                throw CentralClientError.Server(response.code, null, null, utf8OrEmpty(data))
            } else {
                // Any non-503/404 status that send returned lands here, whatever its exact code.
                throw CentralClientError.Decoding("connect-intent: unexpected 200 body")
            }
    }

    // --- BYO-node lookup -------------------------------------------------------

    /**
     * GET /api/devices/me/byo-nodes — the BYO nodes of this account.
     */
    public suspend fun myBYONodes(): List<BYONode> {
        val req = authedRequest("/api/devices/me/byo-nodes").get().build()
        val (data, _) = send(req)
        // Catching RuntimeException covers kotlinx.serialization's SerializationException for
        // malformed JSON or missing fields. The failure is rethrown through decodingFailure,
        // labelled with the expected type.
        try {
            return coreJson.decodeFromString<List<BYONode>>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("List", e)
        }
    }

    // --- Device stats / me -----------------------------------------------------

    /**
     * GET /api/devices/me/stats?days=N — the device's stats for the last [days]
     * days. Defaults to 7 days.
     */
    public suspend fun myStats(days: Int = 7): DeviceStats {
        // days is not range-checked, so zero or negative values are sent as given. The URL builder
        // encodes the query, so days = 7 gives "?days=7".
        val url = endpoint("/api/devices/me/stats")
            .addQueryParameter("days", days.toString())
            .build()
        val req = authedRequest(url).get().build()
        val (data, _) = send(req)
        try {
            return coreJson.decodeFromString<DeviceStats>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("DeviceStats", e)
        }
    }

    /**
     * GET /api/devices/me — information about the signed-in account.
     */
    public suspend fun meInfo(): MeInfo {
        val req = authedRequest("/api/devices/me").get().build()
        val (data, _) = send(req)
        try {
            return coreJson.decodeFromString<MeInfo>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("MeInfo", e)
        }
    }

    /**
     * POST /api/devices/me/resend-verification — asks for the verification email
     * to be sent again.
     */
    public suspend fun resendEmailVerification() {
        // The response body is discarded.
        send(authedRequest("/api/devices/me/resend-verification").post(emptyBody).build())
    }

    // --- Device list -----------------------------------------------------------

    /**
     * GET /api/devices/me/list — the devices of this account.
     */
    public suspend fun myDeviceList(): List<DeviceListItem> {
        val req = authedRequest("/api/devices/me/list").get().build()
        val (data, _) = send(req)
        try {
            // The server wraps the array in an object, and only its devices field is returned. A
            // body without that field fails decoding rather than yielding an empty list.
            return coreJson.decodeFromString<DevicesWrapper>(data.decodeToString()).devices
        } catch (e: RuntimeException) {
            throw decodingFailure("DevicesWrapper", e)
        }
    }

    /**
     * POST /api/devices/{id}/revoke — revoke device `id`.
     */
    public suspend fun revokeDevice(id: Long) {
        // A Long renders only as digits and an optional minus sign, so interpolating it into the
        // path needs no escaping. For example, id 12 gives /api/devices/12/revoke.
        send(authedRequest("/api/devices/$id/revoke").post(emptyBody).build())
    }

    // --- Messages --------------------------------------------------------------

    /**
     * GET /api/devices/me/messages — the messages for this device.
     */
    public suspend fun myMessages(): MessagesResponse {
        val req = authedRequest("/api/devices/me/messages").get().build()
        val (data, _) = send(req)
        try {
            return coreJson.decodeFromString<MessagesResponse>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("MessagesResponse", e)
        }
    }

    // --- Sign-in history -------------------------------------------------------

    /**
     * GET /api/devices/me/logins — the recorded sign-ins.
     */
    public suspend fun mySignIns(): SignInHistory {
        val req = authedRequest("/api/devices/me/logins").get().build()
        val (data, _) = send(req)
        try {
            return coreJson.decodeFromString<SignInHistory>(data.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("SignInHistory", e)
        }
    }

    // --- Account settings ------------------------------------------------------

    /** PUT /api/devices/me/login-history `{ enabled }` — the login-history toggle. */
    public suspend fun setLoginHistory(enabled: Boolean) {
        // The body is a single field, so setLoginHistory(true) sends {"enabled":true}.
        putJSON("/api/devices/me/login-history", buildJsonObject { put("enabled", enabled) })
    }

    /** PUT /api/devices/me/block-ads `{ enabled }` — the block-ads toggle. */
    public suspend fun setBlockAds(enabled: Boolean) {
        putJSON("/api/devices/me/block-ads", buildJsonObject { put("enabled", enabled) })
    }

    // --- Push token ------------------------------------------------------------

    /**
     * PUT /api/devices/me/push-token — register this device's push token with its
     * environment and bundle id.
     */
    public suspend fun registerPushToken(hex: String, environment: String, bundleID: String) {
        putJSON(
            "/api/devices/me/push-token",
            buildJsonObject {
                // The token string is sent exactly as given and is not checked to be hex.
                put("token", hex)
                put("environment", environment)
                put("bundle_id", bundleID)
            },
        )
    }

    /** DELETE /api/devices/me/push-token — clear this device's push token. */
    public suspend fun unregisterPushToken() {
        // delete(null) sends a DELETE request with no body.
        send(authedRequest("/api/devices/me/push-token").delete(null).build())
    }
}
