/*
 * Wraps the central HTTP API for one device. Each endpoint method builds an OkHttp request, most
 * of them with a bearer token from authedRequest or postJSON, and hands it to send. send stamps
 * the shared headers, runs the call on the shared client or a derived copy, reads the whole body,
 * and turns transport errors and unaccepted statuses into CentralClientError values. Successful
 * bodies are decoded with coreJson, and decode errors go through decodingFailure. Observers, the
 * road hook and the last split-routes and targets versions live in the companion, so every
 * instance in the process shares them.
 */
package com.valsalia.core.client

import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.coreJson
import com.valsalia.core.logic.AndroidRelease
import com.valsalia.core.logic.IOSRelease
import com.valsalia.core.logic.SettingsStore
import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.AssistantChunk
import com.valsalia.core.models.BYONode
import com.valsalia.core.models.DeviceListItem
import com.valsalia.core.models.DeviceLogEntry
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.DeviceSettingsPatch
import com.valsalia.core.models.DeviceStats
import com.valsalia.core.models.EventsResponse
import com.valsalia.core.models.FamilyRoster
import com.valsalia.core.models.FeedbackEntry
import com.valsalia.core.models.InviteInfo
import com.valsalia.core.models.LoginResponse
import com.valsalia.core.models.MeInfo
import com.valsalia.core.models.MessagesResponse
import com.valsalia.core.models.MintedInvite
import com.valsalia.core.models.OperatorPicture
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceTarget
import com.valsalia.core.models.Server
import com.valsalia.core.models.SignInHistory
import com.valsalia.core.models.SpeedTestConfig
import com.valsalia.core.models.SpeedTestRun
import com.valsalia.core.prefixCodePoints
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.charset.CharacterCodingException
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Per-call values are built locally inside each method. The mutable settings are volatile fields
 * read when a request is built, so a change affects only requests built after it.
 */
public class CentralClient(
    public val baseURL: HttpUrl,
    deviceToken: String?,
    clientVersion: String,
    /**
     * The shared base client.
     */
    private val http: OkHttpClient,
    acknowledgedProxyCredential: () -> String?,
    hostHeader: String? = null,
    /**
     * Optional host-side road for origin requests.
     */
    public val road: CentralRoad? = null,
) {
    /**
     * Host header to send, or null for none.
     */
    @Volatile public var hostHeader: String? = hostHeader

    /**
     * Current device bearer token. Mutable and read per request.
     */
    @Volatile public var deviceToken: String? = deviceToken

    /**
     * Wire version this client reports. Mutable and read per request.
     */
    @Volatile public var clientVersion: String = clientVersion

    /**
     * Invoked on every send and assistant request where the caller has not set the proxy
     * credential header. A null, empty or non-header-safe result sends no header.
     */
    @Volatile public var acknowledgedProxyCredential: () -> String? = acknowledgedProxyCredential

    /**
     * Per-instance switch over the process-wide wireFailureObserver. When false, transport
     * failures still become Transport errors, but they are not reported.
     */
    @Volatile public var reportsWireFailures: Boolean = true

    /**
     * The last split-routes and targets versions seen, shared by every client
     * in the process. Null is "none yet".
     */
    private class ServedVersions {
        /**
         * Set from the split-version response header of any answered request, including refused
         * ones, because send records it before checking the status.
         */
        @Volatile public var split: String? = null

        /**
         * Set from the targets-version response header of any answered request, refused ones
         * included, in the same step as split.
         */
        @Volatile public var targets: String? = null
    }

    /**
     * Reads the process-wide value, so another CentralClient may have set it. After
     * forgetServedVersions it is null until a later response carries the header.
     */
    public val lastSeenSplitRoutesVersion: String?
        get() = served.split

    /**
     * Shared the same way as lastSeenSplitRoutesVersion and cleared by the same reset.
     */
    public val lastSeenTargetsVersion: String?
        get() = served.targets

    // MARK: Endpoints

    /**
     * CLIENT-LOGIN — POST /api/auth/login. No bearer (credential-bearing).
     */
    public suspend fun login(
        email: String,
        password: String,
        pubkey: String,
        deviceName: String,
        deviceDescription: String? = null,
        deviceModel: String? = null,
        deviceUID: String? = null,
    ): LoginResponse {
        // device_description is sent whenever it is non-null, even when empty. device_model and
        // device_uid are dropped when null or empty.
        val body =
            buildJsonObject {
                put("email", email)
                put("password", password)
                put("pubkey", pubkey)
                put("device_name", deviceName)
                deviceDescription?.let { put("device_description", it) }
                deviceModel?.takeIf { it.isNotEmpty() }?.let { put("device_model", it) }
                deviceUID?.takeIf { it.isNotEmpty() }?.let { put("device_uid", it) }
            }
        // auth = false leaves out the Authorization header even when a device token is held. send
        // throws on any non-2xx status, so decoding only ever sees a success body.
        val (raw, _) = postJSON("/api/auth/login", body.bytes(), auth = false)
        return try {
            // Any RuntimeException from decoding, serialization errors included, becomes a
            // Decoding error that names LoginResponse.
            coreJson.decodeFromString<LoginResponse>(raw.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(LoginResponse::class.java.simpleName, e)
        }
    }

    /**
     * Invite preview — GET /api/auth/check-code.
     */
    public suspend fun checkInviteCode(code: String): InviteInfo {
        // Built without authedRequest, so no bearer token is sent and a missing token does not
        // stop the call. OkHttp percent-encodes the code as a query value.
        val url = endpoint("/api/auth/check-code").addQueryParameter("code", code).build()
        val req = Request.Builder().url(url).get().build()
        val (raw, _) = send(req)
        return try {
            coreJson.decodeFromString<InviteInfo>(raw.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(InviteInfo::class.java.simpleName, e)
        }
    }

    /**
     * REDEEM / INVITE-REDEEM — POST /api/auth/redeem. No bearer.
     * Optional fields are omitted when empty.
     */
    public suspend fun redeem(
        code: String,
        email: String = "",
        password: String = "",
        pubkey: String,
        deviceName: String,
        deviceDescription: String? = null,
        deviceModel: String? = null,
        deviceUID: String? = null,
    ): LoginResponse {
        // Unlike login, email and password are dropped when empty. A code-only redeem sends just
        // code, pubkey and device_name, plus any non-empty device details.
        val body =
            buildJsonObject {
                put("code", code)
                put("pubkey", pubkey)
                put("device_name", deviceName)
                if (email.isNotEmpty()) put("email", email)
                if (password.isNotEmpty()) put("password", password)
                deviceDescription?.let { put("device_description", it) }
                deviceModel?.takeIf { it.isNotEmpty() }?.let { put("device_model", it) }
                deviceUID?.takeIf { it.isNotEmpty() }?.let { put("device_uid", it) }
            }
        val (raw, _) = postJSON("/api/auth/redeem", body.bytes(), auth = false)
        return try {
            coreJson.decodeFromString<LoginResponse>(raw.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(LoginResponse::class.java.simpleName, e)
        }
    }


    // ---- Checks -----------------------------------------------------------------------

    /**
     * Resources due for checking on [serverID]. A non-null [country] is passed on as a query
     * filter.
     */
    suspend fun checkTargets(
        serverID: Long,
        country: String?,
    ): List<ResourceTarget> {
        val builder =
            endpoint("/api/devices/me/check-targets")
                .addQueryParameter("server_id", serverID.toString())
        // The country filter is added whenever country is non-null. An empty string is therefore
        // still sent, as country=.
        if (country != null) builder.addQueryParameter("country", country)
        // authedRequest throws Unauthorized here, before any network traffic, when no device token
        // is held.
        val request = authedRequest(builder.build()).get().build()
        val (bytes, _) = send(request)
        val wrapper =
            try {
                coreJson.decodeFromString<TargetsWrapper>(bytes.decodeToString())
            } catch (e: RuntimeException) {
                throw decodingFailure("TargetsWrapper", e)
            }
        // The response is an object that wraps the list, not a bare array.
        return wrapper.targets
    }

    /**
     * The operator picture for [country] and carrier [asn]. Non-empty [servers] are sent
     * comma-joined; [min] and [days] are sent only when set.
     */
    suspend fun operatorPicture(
        country: String,
        asn: Long,
        servers: List<Long> = emptyList(),
        min: Double? = null,
        days: Int? = null,
    ): OperatorPicture {
        // country and asn are always sent. The three optional filters below are added only when
        // set.
        val builder =
            endpoint("/api/devices/me/operator")
                .addQueryParameter("country", country)
                .addQueryParameter("asn", asn.toString())
        // Example: servers [3, 7] adds servers=3,7, and an empty list adds nothing. min goes
        // through Double.toString, so 2.0 is sent as 2.0.
        if (servers.isNotEmpty()) {
            builder.addQueryParameter("servers", servers.joinToString(",") { it.toString() })
        }
        if (min != null) builder.addQueryParameter("min", min.toString())
        if (days != null) builder.addQueryParameter("days", days.toString())
        val request = authedRequest(builder.build()).get().build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString<OperatorPicture>(bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("OperatorPicture", e)
        }
    }

    // ---- Split routes -----------------------------------------------------------------

    /**
     * The split-routes configuration for this device.
     *
     * A non-empty [knownVersion] that is a valid header value is sent as `If-None-Match`; when the
     * central answers 304, nothing changed and `null` comes back.
     */
    suspend fun splitRoutes(knownVersion: String?): SplitRoutes? {
        val builder = authedRequest("/api/devices/me/split-routes").get()
        // Example: knownVersion v7 sends If-None-Match with the value wrapped in double quotes. A
        // null, empty or non-header-safe value sends no header, so the full configuration is
        // fetched.
        if (knownVersion != null && knownVersion.isNotEmpty() && knownVersion.isHeaderValue()) {
            builder.header("If-None-Match", "\"$knownVersion\"")
        }
        // 304 is accepted so that send returns instead of throwing a Server error. Its response
        // headers still update the served versions.
        val (bytes, response) = send(builder.build(), alsoAccepting = setOf(304))
        if (response.code == 304) return null
        return try {
            coreJson.decodeFromString<SplitRoutes>(bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("SplitRoutes", e)
        }
    }

    // ---- Node probes ------------------------------------------------------------------

    /**
     * Posts the node probe [payload] and reports the outcome as a [ReportOutcome]: a refusal
     * carries the status code and the start of the body; any other failure is
     * [ReportOutcome.NotReached].
     */
    suspend fun reportNodeProbes(payload: JsonObject): ReportOutcome =
        try {
            // allowRedirect lets this POST follow redirects when the shared client does not. The
            // bearer is attached only when a token is held, so a missing token does not throw
            // here.
            val (bytes, response) = postJSON("/api/devices/me/node-probes", payload.bytes(), auth = true, allowRedirect = true)
            // Number of results sent, or 0 when any entry is not an object.
            val accepted =
                (payload["results"] as? JsonArray)
                    ?.takeIf { it.all { element -> element is JsonObject } }?.size ?: 0
            // Example: a 204 for three object results gives Delivered(3, []). Any other 2xx reads
            // written and redelivered from the body instead.
            receipt(bytes, response.code, accepted)
        } catch (e: CentralClientError.Server) {
            // prefixCodePoints is called with 240 to limit how much of the refusal body the
            // outcome keeps.
            ReportOutcome.Refused(e.statusCode, e.body.prefixCodePoints(240))
        } catch (e: CentralClientError.Unauthorized) {
            // Unauthorized carries no status or body, so a fixed 401 and text are reported.
            ReportOutcome.Refused(401, "unauthorized")
        } catch (e: Exception) {
            // Rethrows CancellationException when the coroutine itself was cancelled, so
            // cancellation never reads as NotReached. A Cancelled error raised while the coroutine
            // is still active does end up as NotReached.
            coroutineContext.ensureActive()
            ReportOutcome.NotReached
        }

    // ---- Servers ----------------------------------------------------------------------

    /** Servers this device is paired to. */
    suspend fun myServers(): List<Server> {
        // Expects a bare JSON array of servers. The decode error names only List.
        val request = authedRequest("/api/devices/me/servers").get().build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString<List<Server>>(bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(List::class.java.simpleName, e)
        }
    }

    /**
     * Posts the sweep's [results], tagged with the phone's [origin] and [transportProtocol] when
     * known.
     */
    suspend fun reportChecks(
        sweepID: String,
        results: List<ResourceResult>,
        origin: PhoneOrigin? = null,
        transportProtocol: String? = null,
    ) {
        // A null origin leaves all three phone fields null. How those nulls are written depends on
        // the settings of coreJson.
        val report =
            ChecksReport(
                sweepId = sweepID,
                results = results,
                phoneCountry = origin?.country,
                phoneAsn = origin?.asn,
                phoneAsName = origin?.asName,
                transportProtocol = transportProtocol,
            )
        val payload = coreJson.encodeToString(ChecksReport.serializer(), report).encodeToByteArray()
        // The reply body and status are ignored. Only a thrown error signals that the report
        // failed.
        postJSON("/api/devices/me/checks", payload, auth = true, allowRedirect = true)
    }

    // --- Connect-intent --------------------------------------------------------

    /**
     * POST /api/devices/me/connect-intent — sends the server id and family.
     *
     * 503 and 404 responses are accepted besides success and decoded into an
     * [IntentResult] too. A body that doesn't decode throws: a 503/404 as
     * [CentralClientError.Server], any other status as [CentralClientError.Decoding].
     */
    public suspend fun connectIntent(serverID: Long, family: String): IntentResult {
        val body = buildJsonObject {
            put("server_id", serverID)
            put("family", family)
        }
        // Built by hand rather than through postJSON, because send must also accept 503 and 404
        // and apply the shorter intentTimeout. authedRequest throws Unauthorized when no token is
        // held.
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
        // Example: a 200 with status ready gives Ready, a 503 with code NODE_UNAVAILABLE gives
        // NodeUnavailable, and a 404 with code NOT_FOUND gives StaleList. A 2xx carrying any other
        // status throws Decoding.
        return IntentResult.read(response.code, data)
            ?: if (response.code == 503 || response.code == 404) {
                // An undecodable 503/404 body surfaces as a server error.
                throw CentralClientError.Server(response.code, null, null, utf8OrEmpty(data))
            } else {
                throw CentralClientError.Decoding("connect-intent: unexpected 200 body")
            }
    }

    // --- BYO-node lookup -------------------------------------------------------

    /**
     * GET /api/devices/me/byo-nodes — the BYO nodes of this account.
     */
    public suspend fun myBYONodes(): List<BYONode> {
        // Expects a bare JSON array. The decode error names only List.
        val req = authedRequest("/api/devices/me/byo-nodes").get().build()
        val (data, _) = send(req)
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
        // days is sent exactly as given, with no range check here.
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
            // The list arrives wrapped in an object, and only its devices field is returned.
            return coreJson.decodeFromString<DevicesWrapper>(data.decodeToString()).devices
        } catch (e: RuntimeException) {
            throw decodingFailure("DevicesWrapper", e)
        }
    }

    /**
     * POST /api/devices/{id}/revoke — revoke device `id`.
     */
    public suspend fun revokeDevice(id: Long) {
        // emptyBody is a zero-length body with no content type, since OkHttp requires a body for
        // POST.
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
        // putJSON always sends the bearer and discards the response body.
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
                put("token", hex)
                put("environment", environment)
                put("bundle_id", bundleID)
            },
        )
    }

    /** DELETE /api/devices/me/push-token — clear this device's push token. */
    public suspend fun unregisterPushToken() {
        // delete(null) sends a DELETE with no request body.
        send(authedRequest("/api/devices/me/push-token").delete(null).build())
    }

    // -- Events ---------------------------------------------------------------

    /** `GET /api/devices/me/events?since=<seq>`. */
    suspend fun pollEvents(since: Long): EventsResponse {
        // Only since is sent here. askEvents also adds wait=0.
        val url = endpoint("/api/devices/me/events")
            .addQueryParameter("since", since.toString())
            .build()
        val request = authedRequest(url)
            .get()
            .build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString(EventsResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure(EventsResponse::class.java.simpleName, e)
        }
    }

    /** `GET /api/devices/me/events?since=<seq>&wait=0`. A non-waiting event query. */
    suspend fun askEvents(since: Long?): EventsResponse {
        // wait=0 is always added first. since is appended only when non-null, so a null since asks
        // without a position.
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
        // Built without authedRequest, so no token is needed. Only the ip field of the response is
        // used.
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
     * Hits the same endpoint as whoami, but decodes the reply as a PublicPlace instead of just the
     * address.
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

    /**
     * Public, with no bearer. send throws on any non-2xx status.
     */
    suspend fun iosRelease(): IOSRelease {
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
        // Passing 404 as accepted keeps send from throwing, so the check below can see the
        // response.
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
     * Sends every field of settings. The overload that takes changedHere sends only a patch.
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

    /**
     * PUTs [settings] as the patch that carries the fields [changedHere] names, and returns the
     * settings Central then holds.
     */
    suspend fun putSettings(settings: DeviceSettings, changedHere: Set<SettingsStore.Setting>): DeviceSettings =
        putSettingsPatch(DeviceSettingsPatch.of(settings, changedHere))

    /**
     * Sends [patch] to this device's settings with a PUT and returns the resulting settings.
     */
    suspend fun putSettingsPatch(patch: DeviceSettingsPatch): DeviceSettings {
        // The patch's wire form is decided by the DeviceSettingsPatch serializer together with
        // coreJson.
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
        // The value is returned only after clamped, so callers of this method do not see the
        // unclamped decode.
        return config.clamped()
    }

    /**
     * Reports a completed speed-test run to the control plane — best-effort, swallowing
     * transport/HTTP failure. Returns whether the server answered with a 2xx status.
     */
    suspend fun reportSpeedTest(run: SpeedTestRun): Boolean = try {
        // send throws on non-2xx, and the catch turns that into false, along with transport and
        // encoding failures.
        val body = coreJson.encodeToString(SpeedTestRun.serializer(), run).encodeToByteArray()
        val req = authedRequest("/api/devices/me/speedtest")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody(jsonType))
            .build()
        val (_, resp) = send(req)
        resp.code in 200..299
    } catch (_: Exception) {
        coroutineContext.ensureActive()   // never swallow cancellation
        false
    }

    /**
     * Liveness probe: an authenticated GET of `/api/meta` under [timeout]. Returns true once any
     * response has been read in full; any failure reads as false (a failed probe, never a thrown error).
     */
    suspend fun probeControlPlane(timeout: Duration): Boolean = try {
        // Goes straight to clientFor and the call instead of send. No client-version or
        // proxy-credential header is stamped, the served versions are not updated, and no observer
        // is told.
        val req = authedRequest("/api/meta").apply {
            // The pinned Host is added here because stamped is skipped. A value with non-header
            // characters is left out.
            hostHeader?.let { if (it.isHeaderValue()) header("Host", it) }
        }.get().build()
        // Only the timeout is overridden here. Retry on connection failure stays as the shared
        // client has it.
        val call = clientFor(timeout).newCall(req)
        val response = call.awaitResponse()
        // The status code is not checked, so a 500 answer still returns true.
        response.readAllAndClose(call)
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
        // Sent as a zero-length body under the JSON content type.
        val (data, _) = postJSON("/api/devices/me/code/rotate", ByteArray(0), auth = true)
        return try {
            coreJson.decodeFromString<CodeResponse>(data.decodeToString()).code
        } catch (e: RuntimeException) {
            throw decodingFailure("CodeResponse", e)
        }
    }

    /**
     * Posts an empty body and decodes the minted invite from the reply.
     */
    suspend fun shareLink(): MintedInvite {
        val bytes = postJSON("/api/devices/me/referral", ByteArray(0), auth = true).first
        return try {
            coreJson.decodeFromString(MintedInvite.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("MintedInvite", e)
        }
    }

    suspend fun claimIdentity(email: String, password: String) {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }
        // Companion.bytes serialises the object to its UTF-8 JSON text.
        postJSON("/api/devices/me/claim-identity", Companion.bytes(body), auth = true)
    }

    suspend fun resetMemberCode(memberID: Long): String {
        val bytes = postJSON("/api/devices/me/family/$memberID/code/rotate", ByteArray(0), auth = true).first
        val out = try {
            coreJson.decodeFromString(CodeResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("CodeResponse", e)
        }
        return out.code
    }

    suspend fun revokeFamilyDevice(memberID: Long, deviceID: Long) {
        postJSON("/api/devices/me/family/$memberID/devices/$deviceID/revoke", ByteArray(0), auth = true)
    }

    /**
     * let { Unit } drops the returned bytes and response, so these three functions return Unit.
     */
    suspend fun setFamilySafe(memberID: Long, on: Boolean) =
        postJSON("/api/devices/me/family/$memberID/safe", bytes(buildJsonObject { put("on", on) }), auth = true).let { Unit }

    suspend fun renameFamilyMember(memberID: Long, label: String) =
        postJSON("/api/devices/me/family/$memberID/rename", bytes(buildJsonObject { put("label", label) }), auth = true).let { Unit }

    suspend fun setFamilySuspended(memberID: Long, on: Boolean) =
        postJSON("/api/devices/me/family/$memberID/suspend", bytes(buildJsonObject { put("on", on) }), auth = true).let { Unit }

    suspend fun deleteFamilyMember(memberID: Long) {
        send(authedRequest("/api/devices/me/family/$memberID").delete(null).build())
    }

    /**
     * passwordless defaults to false and is always part of the encoded body object.
     */
    suspend fun familyInvite(name: String?, email: String?, expiresIn: String?, maxUses: Long?, passwordless: Boolean = false): MintedInvite {
        val body = coreJson.encodeToString(FamilyInviteBody.serializer(), FamilyInviteBody(name, email, expiresIn, maxUses, passwordless))
            .encodeToByteArray()
        val bytes = postJSON("/api/devices/me/family/invite", body, auth = true).first
        return try {
            coreJson.decodeFromString(MintedInvite.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("MintedInvite", e)
        }
    }

    suspend fun renameDevice(id: Long, description: String) {
        postJSON("/api/devices/$id/rename", bytes(buildJsonObject { put("description", description) }), auth = true)
    }

    /**
     * Returns the revoked count from the server's reply.
     */
    suspend fun revokeAllOtherDevices(): Long {
        val bytes = postJSON("/api/devices/me/revoke-all", ByteArray(0), auth = true).first
        val out = try {
            coreJson.decodeFromString(RevokedResponse.serializer(), bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("RevokedResponse", e)
        }
        return out.revoked
    }

    suspend fun sendFeedback(entry: FeedbackEntry) {
        postJSON("/api/devices/me/feedback", coreJson.encodeToString(FeedbackEntry.serializer(), entry).encodeToByteArray(), auth = true)
    }

    /**
     * Leading slashes are trimmed so the path appends to baseURL's own segments. addPathSegments
     * splits on slash, so /api/x adds api and x.
     */
    private fun endpoint(path: String): HttpUrl.Builder =
        baseURL.newBuilder().addPathSegments(path.trimStart('/'))

    private fun authedRequest(path: String): Request.Builder =
        authedRequest(endpoint(path).build())

    private fun authedRequest(url: HttpUrl): Request.Builder {
        // Throws Unauthorized before any request is built when no token is held. postJSON instead
        // just omits the header.
        val token = deviceToken ?: throw CentralClientError.Unauthorized
        return Request.Builder().url(url).header("Authorization", "Bearer $token")
    }

    private suspend fun postJSON(
        path: String,
        body: ByteArray,
        auth: Boolean,
        timeout: Duration? = null,
        allowRedirect: Boolean = false,
    ): Pair<ByteArray, Response> {
        // Always a POST with a JSON content type, even when the body has zero length.
        val builder =
            Request.Builder()
                .url(endpoint(path).build())
                .header("Content-Type", "application/json")
                .post(body.toRequestBody(jsonType))
        // The token is read once, so the null check and the header use the same value even if
        // another thread changes it.
        val token = deviceToken
        // The bearer token is only attached when asked for and when one is held.
        if (auth && token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        // Each POST through here runs with retry on connection failure turned off, since send
        // allows quiet retries only for GET and HEAD.
        return send(builder.build(), timeout = timeout, allowRedirect = allowRedirect)
    }

    /**
     * The shared client is returned as is unless a timeout, retry or redirect change is needed;
     * otherwise a derived copy carries the overrides.
     */
    private fun clientFor(timeout: Duration?, retriesQuietly: Boolean = true, allowRedirect: Boolean = false): OkHttpClient {
        // Example: an 8-second timeout on a POST, with a shared client that retries, yields a copy
        // with all three timeouts at 8 seconds and retries off. A GET with no overrides returns
        // http itself.
        val addTimeout = timeout != null
        val suppressRetry = !retriesQuietly && http.retryOnConnectionFailure
        // Turned back on only for a call that asks for it on a client that does not follow.
        val follow = allowRedirect && !http.followRedirects
        if (!addTimeout && !suppressRetry && !follow) return http
        // newBuilder keeps the shared client's connection pool and dispatcher, so the derived copy
        // reuses them.
        val b = http.newBuilder()
        // One timeout value is applied to connect, read and write alike.
        if (timeout != null) b.connectTimeout(timeout).readTimeout(timeout).writeTimeout(timeout)
        if (suppressRetry) b.retryOnConnectionFailure(false)
        if (follow) b.followRedirects(true)
        return b.build()
    }

    private suspend fun send(
        req: Request,
        alsoAccepting: Set<Int> = emptySet(),
        timeout: Duration? = null,
        allowRedirect: Boolean = false,
    ): Pair<ByteArray, Response> {
        // The origin records the moment of sending, taken before the await.
        val attempted = stamped(req)
        // roadAtDeparture is read here, at departure, so a later failure is reported against the
        // road the request actually left on.
        val origin = WireFailureOrigin(
            baseURL,
            Instant.now(),
            road,
            roadAtDeparture?.invoke(),
        )
        // Only GET and HEAD may be retried quietly on a connection failure.
        val call = clientFor(
            timeout,
            retriesQuietly = attempted.method == "GET" || attempted.method == "HEAD",
            allowRedirect = allowRedirect,
        ).newCall(attempted)
        // A witness listener is attached only when CentralAddressWitness returns one for this
        // request.
        CentralAddressWitness.forRequest(attempted)?.let { witness -> call.addEventListener(witness) }
        var lastData: ByteArray
        lateinit var last: Response
        try {
            // The whole body is read before the status is checked, so refusal can parse an error
            // body.
            last = call.awaitResponse()
            lastData = last.readAllAndClose(call)
        } catch (top: Exception) {
            // Any transport failure is classified against the origin captured at send time.
            throw failure(top, call, origin, !coroutineContext.isActive)
        }
        // The round trip finished, whatever its status.
        reportAnswer(origin)
        // Recorded for any answered status, including ones about to be thrown as refusals.
        last.header("X-ValsaLia-Split-Version")?.let { served.split = it }
        last.header("X-ValsaLia-Targets-Version")?.let { served.targets = it }
        val status = last.code
        // Statuses outside 2xx throw unless listed in alsoAccepting. A redirect the client did not
        // follow also lands here as a non-2xx status.
        if (status !in 200..299 && status !in alsoAccepting) {
            throw refusal(status, lastData)
        }
        // The body has already been read into lastData. Callers use the response only for its
        // status code.
        return lastData to last
    }

    /**
     * Always bearer-authenticated through authedRequest, so a missing token throws Unauthorized
     * before sending. The reply body is discarded.
     */
    private suspend fun putJSON(path: String, body: JsonObject) {
        val json = bytes(body)
        val req =
            authedRequest(path)
                .header("Content-Type", "application/json")
                .put(json.toRequestBody(jsonType))
                .build()
        send(req)
    }

    suspend fun sendLog(entry: DeviceLogEntry) {
        postJSON(
            "/api/devices/me/log",
            coreJson.encodeToString(DeviceLogEntry.serializer(), entry).encodeToByteArray(),
            auth = true,
        )
    }

    /**
     * A DELETE with no body, which completes only on a 2xx status.
     */
    suspend fun deleteAccount() {
        send(authedRequest("/api/devices/me/account").delete(null).build())
    }

    suspend fun changeName(name: String) {
        postJSON(
            "/api/devices/me/name",
            bytes(buildJsonObject { put("name", name) }),
            auth = true,
        )
    }

    suspend fun changePassword(old: String, new: String) {
        postJSON(
            "/api/devices/me/password",
            bytes(buildJsonObject { put("old_password", old); put("new_password", new) }),
            auth = true,
        )
    }

    /**
     * Uses the 15-second emailChangeTimeout for connect, read and write.
     */
    suspend fun changeEmail(to: String, currentPassword: String) {
        postJSON(
            "/api/devices/me/email",
            bytes(buildJsonObject { put("new_email", to); put("current_password", currentPassword) }),
            auth = true,
            timeout = emailChangeTimeout,
        )
    }

    /** Cancels the pending address change. */
    suspend fun cancelEmailChange() {
        postJSON(
            "/api/devices/me/email/cancel",
            ByteArray(0),
            auth = true,
        )
    }

    /**
     * The assistant — `POST /api/devices/me/assistant`, a bearer-gated event stream.
     * A non-2xx answer becomes the usual refusal.
     */
    fun assistantBriefStream(ask: AssistantAsk): Flow<AssistantChunk> = flow {
        // Built inside the flow, so nothing is sent until the flow is collected, and only then
        // does a missing token throw Unauthorized. Each collection makes a new request.
        val request =
            authedRequest("/api/devices/me/assistant")
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .post(ask.json().encodeToByteArray().toRequestBody(jsonType))
                .build()
        // Stamped and given an origin the same way as in send, since this path does not go through
        // send.
        val attempted = stamped(request)
        val origin = WireFailureOrigin(
            baseURL,
            Instant.now(),
            road,
            roadAtDeparture?.invoke(),
        )
        // No quiet retries and a 45-second timeout. Redirects keep the shared client's setting.
        val call = clientFor(assistantTimeout, retriesQuietly = false).newCall(attempted)
        CentralAddressWitness.forRequest(attempted)?.let { witness -> call.addEventListener(witness) }
        // Unlike send, the body is not read up front. It is left for the stream reader.
        val response = try {
            call.awaitResponse()
        } catch (top: Exception) {
            throw failure(top, call, origin, !coroutineContext.isActive)
        }
        reportAnswer(origin)
        // Unlike send, this path does not record the served versions.
        if (response.code in 200..299) {
            // Each server-sent `data:` line is read through AssistantChunk.parse.
            com.valsalia.core.client.assistantBriefStream(response, this, call)
            return@flow
        }
        // A non-2xx body is read in full so refusal can parse its envelope.
        throw refusal(response.code, response.readAllAndClose(call))
    }

    /** Stamps the client version, the acknowledged proxy credential and the pinned `Host`, each
     * only when the caller did not set that header itself. */
    private fun stamped(req: Request): Request {
        // Each header is checked against the incoming request, so a value the caller set is never
        // replaced.
        val stamped = req.newBuilder()
        val clientVersion = clientVersion
        if (req.header("X-ValsaLia-Client-Version") == null &&
            clientVersion.isNotEmpty() &&
            clientVersion.isHeaderValue()
        ) {
            stamped.header("X-ValsaLia-Client-Version", clientVersion)
        }
        // The credential lambda runs only when the caller has not set this header itself.
        if (req.header("X-ValsaLia-Proxy-Credential") == null) {
            val credential = acknowledgedProxyCredential()
            if (!credential.isNullOrEmpty() && credential.isHeaderValue()) {
                stamped.header("X-ValsaLia-Proxy-Credential", credential)
            }
        }
        val pinned = hostHeader
        // Stamped only when the caller did not override it, so a per-request decision stays the caller's.
        if (pinned != null && pinned.isHeaderValue() && req.header("Host") == null) {
            stamped.header("Host", pinned)
        }
        return stamped.build()
    }

    /**
     * An error body as a typed failure: [CentralClientError.Unauthorized] for a 401 carrying an
     * UNAUTHORIZED (or no readable) envelope, otherwise [CentralClientError.Server] with the
     * envelope's code and message and the raw UTF-8 text.
     */
    private fun refusal(status: Int, data: ByteArray): Exception {
        // Example: a 401 with no parsable envelope, or one with no known code, gives Unauthorized.
        // A 401 whose known code is something else gives Server with that code. A 500 gives Server
        // with whatever the envelope holds.
        val envelope = APIErrorEnvelope.parse(data)
        // A 401 with any other known code surfaces the envelope it actually carried.
        if (status == 401) {
            val known = envelope?.knownCode ?: APIErrorCode.Unauthorized
            if (known == APIErrorCode.Unauthorized) return CentralClientError.Unauthorized
        }
        return CentralClientError.Server(
            status,
            envelope?.knownCode,
            envelope?.error?.message,
            utf8OrEmpty(data),
        )
    }

    /**
     * Maps a failed call: an abandoned or cancelled call is `Cancelled` (a wire timeout is not
     * treated as cancellation), an `IOException` is reported and becomes `Transport`, and any
     * other exception is returned unchanged.
     */
    private fun failure(
        error: Exception,
        call: Call,
        origin: WireFailureOrigin,
        abandoned: Boolean,
    ): Exception {
        // abandoned is true when the coroutine is no longer active, so a cancelled caller gets
        // Cancelled whatever the exception was.
        if (abandoned) return CentralClientError.Cancelled()
        // A wire timeout skips the cancellation check, so it goes on to be reported as a Transport
        // failure.
        if (!error.isWireTimeout() && DoorProbeFact.isCancellation(error, call)) {
            return CentralClientError.Cancelled()
        }
        // A non-transport throwable is not `Transport` and is not reported as a wire failure.
        if (error !is IOException) return error
        // toString gives the exception class and message, and that text is used for both the
        // report and the Transport error.
        val message = error.toString()
        reportWireFailure(message, WireFailureKind.of(error, call), origin)
        return CentralClientError.Transport(message)
    }

    private fun reportWireFailure(
        message: String,
        kind: WireFailureKind,
        origin: WireFailureOrigin,
    ) {
        // Skipped when this instance has reporting off or no observer is installed.
        if (reportsWireFailures) wireFailureObserver?.invoke(message, kind, origin)
    }

    private fun reportAnswer(origin: WireFailureOrigin) {
        // Called after each round trip through send or the assistant stream that produced a
        // response, before the status is checked.
        answerObserver?.invoke(origin)
    }

    /**
     * Outcomes of connect-intent. read returns null for any status and body pair it does not
     * recognise.
     */
    enum class IntentResult {
        Ready,
        NodeUnavailable,
        StaleList;

        companion object {
            /**
             * The body is decoded only for the status class that matched, through statusOf or
             * codeOf.
             */
            fun read(status: Int, body: ByteArray): IntentResult? =
                when {
                    // A 2xx counts only when the body's status is ready.
                    status in 200..299 -> if (statusOf(body) == "ready") Ready else null
                    status == 503 -> if (codeOf(body) == "NODE_UNAVAILABLE") NodeUnavailable else null
                    // Any other status, or a 404 carrying a different code, gives null.
                    status == 404 && codeOf(body) == "NOT_FOUND" -> StaleList
                    else -> null
                }
        }
    }

    /**
     * How a node-probe report ended, returned by reportNodeProbes instead of thrown.
     */
    sealed interface ReportOutcome {
        /**
         * landed is written plus redelivered, or the number sent for a 204. refused holds layer:
         * reason strings.
         */
        data class Delivered(val landed: Long, val refused: List<String>) : ReportOutcome

        /**
         * Covers transport failures and any exception other than Server or Unauthorized.
         */
        data object NotReached : ReportOutcome

        /**
         * Holds the refusal's status and a prefix of its body text, or 401 with unauthorized.
         */
        data class Refused(val status: Int, val body: String) : ReportOutcome
    }

    // MARK: Internals

    public companion object {
        /**
         * Process-wide. It is invoked with the send-time origin whenever a request through send or
         * the assistant stream gets any response.
         */
        @Volatile public var answerObserver: ((WireFailureOrigin) -> Unit)? = null

        /**
         * Matches the header name written out literally in stamped.
         */
        public const val clientVersionHeader: String = "X-ValsaLia-Client-Version"

        public const val proxyCredentialHeader: String = "X-ValsaLia-Proxy-Credential"

        /**
         * Process-wide. It is read at send time into each request's WireFailureOrigin, and is null
         * when unset.
         */
        @Volatile public var roadAtDeparture: (() -> String?)? = null

        public const val splitVersionHeader: String = "X-ValsaLia-Split-Version"

        public const val targetsVersionHeader: String = "X-ValsaLia-Targets-Version"

        /**
         * Process-wide. It receives the exception text, its classified kind and the send-time
         * origin for each reported IOException failure.
         */
        @Volatile public var wireFailureObserver: ((String, WireFailureKind, WireFailureOrigin) -> Unit)? = null

        /**
         * Applied as the connect, read and write timeout for the assistant stream.
         */
        private val assistantTimeout: Duration = 45.toDuration(DurationUnit.SECONDS)

        /**
         * A single instance in the companion, so every CentralClient reads and writes the same
         * versions.
         */
        private val served: ServedVersions = ServedVersions()

        private val intentTimeout: Duration = 8.toDuration(DurationUnit.SECONDS)

        private val emailChangeTimeout: Duration = 15.toDuration(DurationUnit.SECONDS)

        /**
         * Pulls the numeric offset out of a decode error message.
         */
        private val offsetPattern: Regex = Regex("at offset ([0-9]+)")

        /**
         * Captures a JSON path such as $.servers[0].name: a dollar sign followed by any run of
         * dotted identifiers and bracketed indexes.
         */
        private val pathPattern: Regex = Regex("at path: (\\\$(?:\\.[A-Za-z_][A-Za-z0-9_]*|\\[[0-9]+])*)")

        private val jsonType: MediaType = "application/json".toMediaType()

        /**
         * A zero-length body with no media type, used for POSTs that carry no payload.
         */
        private val emptyBody: RequestBody = ByteArray(0).toRequestBody()


        /**
         * Clears both shared versions for every instance. The next response carrying the headers
         * sets them again.
         */
        fun forgetServedVersions() {
            served.split = null
            served.targets = null
        }

        /**
         * The outcome of a delivered report: a 204 counts [sent] as landed; otherwise the body's
         * `written` plus `redelivered` counts, and each `refused` entry as "layer: reason".
         */
        internal fun receipt(from: ByteArray, status: Int, sent: Int): ReportOutcome {
            // Example: sent 5 with status 204 gives Delivered(5, []) without looking at the body.
            if (status == 204) return ReportOutcome.Delivered(sent.toLong(), emptyList())
            // A body that is not JSON, or not an object, gives Delivered(0, []).
            // kotlinx.serialization parse errors are IllegalArgumentException subtypes, so they
            // are caught here.
            val body = try {
                coreJson.parseToJsonElement(from.decodeToString()) as? JsonObject
            } catch (e: IllegalArgumentException) {
                null
            } ?: return ReportOutcome.Delivered(0L, emptyList())
            // A missing, string or fractional value counts as 0.
            val written = integerOf(body["written"]) ?: 0L
            val redelivered = integerOf(body["redelivered"]) ?: 0L
            // The refused list counts only when every entry is an object.
            val refused = (body["refused"] as? JsonArray)
                ?.takeIf { entries -> entries.all { it is JsonObject } }
                ?: JsonArray(emptyList())
            // Example: refused [{layer: dns, reason: timeout}, {reason: blocked}] gives [dns:
            // timeout, ?: blocked].
            val reasons = refused.map {
                val entry = it as JsonObject
                val layer = stringOf(entry["layer"]) ?: "?"
                val reason = stringOf(entry["reason"]) ?: "?"
                "$layer: $reason"
            }
            // Example: written 3 and redelivered 2 give landed 5.
            return ReportOutcome.Delivered(written + redelivered, reasons)
        }

        /**
         * Reified so the decoded type's simple name appears in the Decoding message. codeOf and
         * statusOf use it.
         */
        @Throws(CentralClientError.Decoding::class)
        internal inline fun <reified T> decode(data: ByteArray): T {
            try {
                return coreJson.decodeFromString<T>(data.decodeToString())
            } catch (e: RuntimeException) {
                throw decodingFailure(T::class.java.simpleName, e)
            }
        }

        /** A decode failure naming the type, the exception class, missing fields, and the offset and
         * path found in the message. */
        internal fun decodingFailure(type: String, error: RuntimeException): CentralClientError.Decoding {
            // Only extracted pieces of the message go into the result, never the whole text.
            val message = error.message ?: ""
            // Example: a MissingFieldException for fields a and b while decoding MeInfo gives
            // MeInfo: MissingFieldException missing a, b.
            val details = mutableListOf(error.javaClass.simpleName)
            (error as? MissingFieldException)?.missingFields?.takeIf { it.isNotEmpty() }?.let {
                details.add("missing " + it.joinToString(", "))
            }
            // Example: a message containing at offset 17 and at path: $.list[2] adds at offset 17
            // at path $.list[2].
            offsetPattern.find(message)?.let { details.add("at offset ${it.groupValues[1]}") }
            pathPattern.find(message)?.let { details.add("at path ${it.groupValues[1]}") }
            return CentralClientError.Decoding("$type: " + details.joinToString(" "))
        }

        /** True when every character is a tab or printable ASCII. */
        internal fun String.isHeaderValue(): Boolean = all { it == '\t' || it in ' '..'~' }

        /** A non-string JSON number as a whole [Long], or `null`. */
        private fun integerOf(element: JsonElement?): Long? {
            // A string such as "3" is rejected even when it looks numeric.
            val primitive = element as? JsonPrimitive ?: return null
            if (primitive.isString) return null
            return primitive.longOrNull
                ?: primitive.doubleOrNull
                    ?.takeIf {
                        // Example: 3.0 becomes 3, while 2.5 and any value beyond the Long range
                        // give null.
                        it % 1.0 == 0.0 &&
                            it >= Long.MIN_VALUE.toDouble() &&
                            it <= Long.MAX_VALUE.toDouble()
                    }
                    ?.toLong()
        }

        /**
         * Accepts string primitives only. Numbers, booleans and JSON null give null.
         */
        private fun stringOf(element: JsonElement?): String? =
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * Null when the body does not decode as CodeResponse.
         */
        private fun codeOf(data: ByteArray): String? =
            try {
                decode<CodeResponse>(data).code
            } catch (e: CentralClientError.Decoding) {
                null
            }

        /**
         * Null when the body does not decode as StatusBody.
         */
        private fun statusOf(data: ByteArray): String? =
            try {
                decode<StatusBody>(data).status
            } catch (e: CentralClientError.Decoding) {
                null
            }

        /**
         * Invalid UTF-8 gives an empty string rather than text with replacement characters.
         */
        private fun utf8OrEmpty(data: ByteArray): String =
            try {
                data.decodeToString(throwOnInvalidSequence = true)
            } catch (e: CharacterCodingException) {
                ""
            }

        /**
         * Encodes the object's JSON text as UTF-8 bytes.
         */
        private fun JsonObject.bytes(): ByteArray = toString().encodeToByteArray()

        /**
         * The private extension above and this function share the JVM signature bytes(JsonObject),
         * so this one is given another JVM name.
         */
        @JvmName("bytesOf")
        internal fun bytes(body: JsonObject): ByteArray = body.bytes()
    }
}
