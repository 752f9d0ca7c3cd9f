package com.valsalia.core.client

import com.valsalia.core.coreJson
import com.valsalia.core.models.InviteInfo
import com.valsalia.core.models.LoginResponse
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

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

    @Volatile public var acknowledgedProxyCredential: () -> String? = acknowledgedProxyCredential

    @Volatile public var reportsWireFailures: Boolean = true

    /**
     * The last split-routes and targets versions seen, shared by every client
     * in the process. Null is "none yet".
     */
    private class ServedVersions {
        @Volatile public var split: String? = null

        @Volatile public var targets: String? = null
    }

    /**
     * Reads the companion-held versions, so every CentralClient in the process returns the same
     * value, not a per-instance one.
     */
    public val lastSeenSplitRoutesVersion: String?
        get() = served.split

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
        val body =
            buildJsonObject {
                put("email", email)
                put("password", password)
                put("pubkey", pubkey)
                put("device_name", deviceName)
                // A description is sent whenever non-null, even if empty, unlike model and UID
                // below, which are dropped when empty.
                deviceDescription?.let { put("device_description", it) }
                deviceModel?.takeIf { it.isNotEmpty() }?.let { put("device_model", it) }
                deviceUID?.takeIf { it.isNotEmpty() }?.let { put("device_uid", it) }
            }
        // auth = false keeps the bearer token off this request, since the body itself carries the
        // credentials; the second result is unused.
        val (raw, _) = postJSON("/api/auth/login", body.bytes(), auth = false)
        return try {
            coreJson.decodeFromString<LoginResponse>(raw.decodeToString())
        } catch (e: RuntimeException) {
            // Any runtime failure while parsing is rethrown through decodingFailure tagged with
            // the target type name, so callers see one error shape.
            throw decodingFailure(LoginResponse::class.java.simpleName, e)
        }
    }

    /**
     * Invite preview — GET /api/auth/check-code.
     */
    public suspend fun checkInviteCode(code: String): InviteInfo {
        // addQueryParameter percent-encodes the code, so reserved characters in it cannot break
        // the query string.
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
        val body =
            buildJsonObject {
                put("code", code)
                put("pubkey", pubkey)
                put("device_name", deviceName)
                // The empty-string defaults mean these keys are left out of the body entirely,
                // never sent as "".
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

    // MARK: Internals

    public companion object {
        @Volatile public var answerObserver: ((WireFailureOrigin) -> Unit)? = null

        public const val clientVersionHeader: String = "X-ValsaLia-Client-Version"

        public const val proxyCredentialHeader: String = "X-ValsaLia-Proxy-Credential"

        @Volatile public var roadAtDeparture: (() -> String)? = null

        public const val splitVersionHeader: String = "X-ValsaLia-Split-Version"

        public const val targetsVersionHeader: String = "X-ValsaLia-Targets-Version"

        @Volatile public var wireFailureObserver: ((String, WireFailureKind, WireFailureOrigin) -> Unit)? = null

        private val assistantTimeout: Duration = 45.toDuration(DurationUnit.SECONDS)

        /**
         * Held in the companion so the last seen versions are shared by all clients in the process
         * rather than reset with each new instance.
         */
        private val served: ServedVersions = ServedVersions()

        private val intentTimeout: Duration = 8.toDuration(DurationUnit.SECONDS)

        private val emailChangeTimeout: Duration = 15.toDuration(DurationUnit.SECONDS)

        private val offsetPattern: Regex = Regex("at offset ([0-9]+)")

        /**
         * Captures a JSON path made of "$" followed by ".name" or "[n]" steps, e.g. "at path:
         * $.devices[0].id" yields "$.devices[0].id".
         */
        private val pathPattern: Regex = Regex("at path: (\\\$(?:\\.[A-Za-z_][A-Za-z0-9_]*|\\[[0-9]+])*)")

        private val jsonType: MediaType = "application/json".toMediaType()

        /**
         * A zero-byte body with no media type.
         */
        private val emptyBody: RequestBody = ByteArray(0).toRequestBody()
    }
}
