// A stand-in for Central, the product's backend, which can't be had here. It serves, over plain
// HTTP on a free loopback port, the endpoints that com.valsalia.core.client.CentralClient calls, on
// in-memory state seeded from central-seed.json: accounts, device tokens, servers (loopback
// endpoints only), each account's home nodes, codes, family, events, settings and the reports it receives. The app reaches it
// through the system property valsalia.central.url, which start() sets to its base URL.
// The release's file is served over HTTPS on a second loopback port, with the JVM's key store
// (javax.net.ssl.keyStore, made at build time by release.sh).
package com.valsalia.stubs.central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class CentralStandIn private constructor(private val seed: JsonObject) {
    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private class Reply(val status: Int, val type: String?, val length: Long, val write: (OutputStream) -> Unit = {})

    private class Req(val method: String, val path: String, val query: Map<String, String>, val ex: HttpExchange, val body: ByteArray) {
        val ip: String get() = ex.remoteAddress.address.hostAddress
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        val json: JsonObject by lazy {
            if (body.isEmpty()) JsonObject(emptyMap()) else try {
                Json.parseToJsonElement(body.decodeToString()).jsonObject
            } catch (e: IllegalArgumentException) {
                throw Refusal(400, "BAD_REQUEST", "the body is not a JSON object")
            }
        }
    }

    private class Account(val id: Long, var name: String, var email: String, var password: String?, var role: String, val plan: String?) {
        var parent: Long? = null
        var broughtBy: Long? = null
        var seats: Long? = null
        var deviceLimit: Long? = null
        var accessExpiresAt: String? = null
        var emailVerified = true
        var pendingEmail: String? = null
        var synthetic = false
        var suspended = false
        var safe = false
        var blockAds = false
        var label: String? = null
        var loginHistory = false
        val logins = mutableListOf<JsonObject>()
        val messages = mutableListOf<Message>()
        /** The home nodes this account brought (BYO nodes), as Central lists them. */
        val byoNodes = mutableListOf<JsonObject>()
    }

    private class Message(val id: Long, val kind: String, val title: String, val body: String, val at: String) {
        var read = false
    }

    private class Device(
        val id: Long, val account: Account, val token: String, val name: String, var description: String?, val model: String?, val createdAt: String,
    ) {
        var lastSeen: String? = null
        var revoked = false
        var rx = 0L
        var tx = 0L
        val daily = sortedMapOf<String, LongArray>()
        val proxyUUID = UUID.randomUUID().toString()
        var settings = buildJsonObject { put("mode", "auto"); put("auto_connect_on_boot", false); put("lan_bypass", false); putJsonArray("countries") {} }
    }

    /** An account code, a member code, or an invite that makes an account (into the family, or a referral's own). */
    private class Code(
        val code: String, val kind: String, val account: Account,
        val name: String? = null, val email: String? = null, val family: Boolean = false, val passwordless: Boolean = false,
    ) {
        var usesLeft = 1L
    }

    private class Event(val seq: Long, val device: Device, val type: String, val at: String)

    private class Probe(val key: String, val country: String?, val asn: Long?, val serverID: Long, val protocol: String?, val ok: Boolean, val at: Instant)

    private val random = SecureRandom()
    private val accounts = linkedMapOf<Long, Account>()
    private val devices = linkedMapOf<Long, Device>()
    private val tokens = hashMapOf<String, Device>()
    private val codes = hashMapOf<String, Code>()
    private val events = mutableListOf<Event>()
    private val probes = mutableListOf<Probe>()
    private val checks = hashMapOf<String, JsonObject>()
    private val speedRuns = hashSetOf<String>()
    private val feedback = mutableListOf<JsonObject>()
    private val logs = mutableListOf<JsonObject>()
    private var nextID = 100L
    private var seq = 0L

    private val servers: List<JsonObject> = seed.getValue("servers").let { it as JsonArray }.map { it.jsonObject }
    private val split = seed.getValue("split_routes").jsonObject
    private val targets = seed.getValue("check_targets").jsonObject
    private val release = seed.getValue("release").jsonObject
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tls: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        .apply { httpsConfigurator = HttpsConfigurator(SSLContext.getDefault()) }

    /** While set, Central refuses the target list with a 500, as one whose list can't be read. */
    @Volatile var targetsRefused = false

    /** While set, whoami answers only once it is cleared, as a Central slow to place its caller. */
    @Volatile var whoamiHeld = false

    /** When set, the rows with no operator's word carry one for this AS, so the list names no single operator. */
    @Volatile var secondOperator: Long? = null

    /** The node-probe rows Central took, by `<sweep_id>|<server_id>|<layer>`: whether each got through. */
    val nodeProbes: Map<String, Boolean> get() = synchronized(this) { probes.associate { it.key to it.ok } }

    /** This stand-in's origin, e.g. `http://127.0.0.1:40123/`. */
    val baseURL: String = server.address.address.hostAddress.let { if (':' in it) "[$it]" else it }
        .let { "http://$it:${server.address.port}/" }

    /** The HTTPS origin of the release's file, e.g. `https://127.0.0.1:40124/`. */
    private val tlsURL = "https" + baseURL.removePrefix("http").substringBeforeLast(':') + ":${tls.address.port}/"

    init {
        for (a in seed.getValue("accounts") as JsonArray) {
            val o = a.jsonObject
            val account = Account(o.long("id")!!, o.str("name")!!, o.str("email")!!, o.str("password"), o.str("role")!!, o.str("plan"))
            account.seats = o.long("seats")
            account.deviceLimit = o.long("device_limit")
            account.accessExpiresAt = o.str("access_expires_at")
            account.emailVerified = o.bool("email_verified") ?: true
            accounts[account.id] = account
        }
        for (n in seed["byo_nodes"] as? JsonArray ?: JsonArray(emptyList())) {
            val o = n.jsonObject
            accounts.getValue(o.long("account")!!).byoNodes += buildJsonObject {
                put("id", nextID++); put("name", o.str("name")); put("kind", "home")
                put("access_block", o.str("access_block")); put("created_at", now().toString())
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it, "central-stand-in").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        tls.executor = server.executor
        tls.createContext("/downloads/") { handle(it) }
    }

    /** Stops serving and clears [URL_PROPERTY] if it still names this stand-in. */
    fun stop() {
        server.stop(0)
        tls.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
        if (System.getProperty(URL_PROPERTY) == baseURL) System.clearProperty(URL_PROPERTY)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // The byte sink counts its upload as it streams in; every other body is small and read whole.
        val body = if (path == SINK) ByteArray(0) else ex.requestBody.readBytes()
        val req = Req(ex.requestMethod, path, query, ex, body)
        val reply = try {
            if (path == SINK || path == SOURCE) speedBytes(req) else synchronized(this) { route(req) }
        } catch (r: Refusal) {
            json(envelope(r.code, r.message ?: ""), r.status)
        } catch (e: Exception) {
            json(envelope("INTERNAL", e.toString()), 500)
        }
        ex.responseHeaders.add("X-ValsaLia-Split-Version", split.str("version"))
        ex.responseHeaders.add("X-ValsaLia-Targets-Version", targets.str("version"))
        reply.type?.let { ex.responseHeaders.add("Content-Type", it) }
        try {
            ex.sendResponseHeaders(reply.status, reply.length)
            ex.responseBody.use { reply.write(it) }
        } catch (_: java.io.IOException) {
            // The caller went away mid-answer (a cancelled download or stream).
        } finally {
            ex.close()
        }
    }

    private fun route(r: Req): Reply {
        val p = r.path
        val m = r.method
        when {
            m == "POST" && p == "/api/auth/login" -> return login(r)
            m == "GET" && p == "/api/auth/check-code" -> return checkCode(r)
            m == "POST" && p == "/api/auth/redeem" -> return redeem(r)
            m == "GET" && p == "/api/whoami" -> { while (whoamiHeld) Thread.sleep(20); return json(place(r)) }
            m == "GET" && p == "/api/client/android" -> return androidRelease()
            m == "GET" && p == "/fleet-install.sh" -> return fleetInstall(r)
            m == "GET" && p == "/speedtest/trace" ->
                return text("ip=${r.ip}\nts=${Instant.now().epochSecond}\nloc=${place(r).str("country_code") ?: "XX"}\n")
            m == "GET" && p.startsWith("/downloads/") -> return apk(p.removePrefix("/downloads/"))
        }
        if (!p.startsWith("/api/devices/")) fail(404, "NOT_FOUND", "no such endpoint: $m $p")
        val d = caller(r, events = p == "/api/devices/me/events" && "since" in r.query)
        val a = d.account
        Regex("/api/devices/(\\d+)/(revoke|rename)").matchEntire(p)?.let { g ->
            val target = devices[g.groupValues[1].toLong()]?.takeIf { it.account == a && !it.revoked }
                ?: fail(404, "NOT_FOUND", "no such device")
            if (g.groupValues[2] == "revoke") revoke(target) else target.description = r.json.str("description")
            return empty()
        }
        Regex("/api/devices/me/family/(\\d+)(/.*)?").matchEntire(p)?.let { g ->
            return familyMember(r, a, g.groupValues[1].toLong(), g.groupValues[2])
        }
        return when ("$m ${p.removePrefix("/api/devices/")}") {
            "GET me" -> json(me(d))
            "GET me/servers" -> json(JsonArray(servers.map { serverFor(it, d) }))
            "GET me/byo-nodes" -> json(JsonArray(a.byoNodes))
            "POST me/connect-intent" -> connectIntent(r.json)
            "GET me/split-routes" ->
                if (r.header("If-None-Match")?.trim('"') == split.str("version")) Reply(304, null, -1) else json(split)
            "GET me/settings" -> json(d.settings)
            "PUT me/settings" -> json(putSettings(d, r.json))
            "PUT me/block-ads" -> {
                a.blockAds = r.json.bool("enabled") ?: fail(400, "BAD_REQUEST", "enabled is required")
                raise(a.devices(), "servers_changed")
                empty()
            }
            "PUT me/login-history" -> {
                // The family's switch: turning it off deletes everyone's sign-ins in the family.
                val head = owner(a)
                head.loginHistory = r.json.bool("enabled") ?: fail(400, "BAD_REQUEST", "enabled is required")
                if (!head.loginHistory) (listOf(head) + accounts.values.filter { it.parent == head.id }).forEach { it.logins.clear() }
                empty()
            }
            "GET me/logins" -> json(buildJsonObject { put("enabled", head(a).loginHistory); put("logins", JsonArray(a.logins.reversed())) })
            "GET me/list" -> json(buildJsonObject { put("devices", JsonArray(a.devices().map { deviceItem(it, d) })) })
            "POST me/revoke-all" -> {
                val others = a.devices().filter { it != d }
                others.forEach { revoke(it) }
                json(buildJsonObject { put("revoked", others.size) })
            }
            "GET me/stats" -> json(stats(d, r.query["days"]?.toIntOrNull() ?: 7))
            "GET me/messages" -> json(messages(a))
            "GET me/events" -> json(eventsFor(d, r.query["since"]?.toLongOrNull()))
            "POST me/feedback" -> {
                r.json.str("text")?.takeIf(String::isNotBlank) ?: fail(400, "BAD_REQUEST", "text is required")
                feedback += r.json
                empty()
            }
            "POST me/log" -> { logs += r.json; empty() }
            "POST me/name" -> {
                a.name = r.json.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "NAME_REQUIRED", "a name is required")
                empty()
            }
            "POST me/email" -> changeEmail(a, r.json)
            "POST me/email/cancel" -> { a.pendingEmail = null; empty() }
            "POST me/password" -> {
                if (r.json.str("old_password") != a.password) fail(403, "WRONG_PASSWORD", "the current password is wrong")
                a.password = newPassword(r.json.str("new_password"))
                empty()
            }
            "POST me/claim-identity" -> {
                if (!a.synthetic) fail(409, "CONFLICT", "this account already has an email and password")
                a.email = freeEmail(r.json.str("email"))
                a.password = newPassword(r.json.str("password"))
                a.synthetic = false
                a.emailVerified = false
                empty()
            }
            "POST me/resend-verification" -> {
                if (a.emailVerified) fail(409, "CONFLICT", "the email is already verified")
                notify(a, "verification", "Verification email", "A verification link was sent to ${a.email}.")
                empty()
            }
            "DELETE me/account" -> {
                devices.values.filter { it.account == a }.forEach { tokens.remove(it.token) }
                codes.values.removeIf { it.account == a }
                accounts.values.filter { it.parent == a.id }.forEach { it.parent = null }
                accounts.remove(a.id)
                empty()
            }
            "GET me/code" -> json(buildJsonObject { put("code", codeOf(a, "account").code) })
            "POST me/code/rotate" -> json(buildJsonObject { put("code", rotate(a, "account").code) })
            "POST me/referral" -> json(minted(mint(Code(newCode(), "invite", a))))
            "GET me/family" -> json(roster(owner(a)))
            "POST me/family/invite" -> familyInvite(owner(a), r.json)
            "GET me/check-targets" -> checkTargets(r)
            "POST me/checks" -> checks(r.json)
            "POST me/node-probes" -> nodeProbes(r.json)
            "GET me/operator" -> operator(r.query)
            "GET me/speedtest-config" -> json(speedConfig())
            "POST me/speedtest" -> speedRun(d, r.json)
            "POST me/assistant" -> assistant(r.json)
            else -> fail(404, "NOT_FOUND", "no such endpoint: $m $p")
        }
    }

    // ---- Accounts and devices ----------------------------------------------------------------

    private fun caller(r: Req, events: Boolean): Device {
        val token = r.header("Authorization")?.removePrefix("Bearer ")
        // A revoked token may still read its own events from a cursor, so the device learns of its revocation; a poll
        // with none ("from now", the first after a start) is answered 401, so a device revoked while away learns it too.
        val d = tokens[token]?.takeIf { !it.revoked || events } ?: fail(401, "UNAUTHORIZED", "missing or revoked device token")
        if (d.account.suspended) fail(403, "ACCOUNT_SUSPENDED", "this account is suspended")
        d.lastSeen = now().toString()
        return d
    }

    private fun Account.devices(): List<Device> = devices.values.filter { it.account == this && !it.revoked }

    private fun login(r: Req): Reply {
        val email = r.json.str("email")
        val a = accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password != null && it.password == r.json.str("password") }
            ?: fail(401, "INVALID_CREDENTIALS", "wrong email or password")
        return signIn(a, r)
    }

    private fun signIn(a: Account, r: Req): Reply {
        if (a.suspended) fail(403, "ACCOUNT_SUSPENDED", "this account is suspended")
        val b = r.json
        val name = b.str("device_name")?.takeIf { it.isNotBlank() } ?: fail(400, "BAD_REQUEST", "device_name is required")
        b.str("pubkey")?.takeIf { it.isNotBlank() } ?: fail(400, "BAD_REQUEST", "pubkey is required")
        a.deviceLimit?.let { if (a.devices().size >= it) fail(403, "DEVICE_LIMIT_REACHED", "this account has $it devices already") }
        notify(a, "sign_in", "New sign-in", "$name signed in from ${r.ip}.")
        val d = Device(nextID++, a, newToken(), name, b.str("device_description"), b.str("device_model"), now().toString())
        devices[d.id] = d
        tokens[d.token] = d
        if (head(a).loginHistory) {
            a.logins += buildJsonObject {
                put("id", nextID++); put("at", d.createdAt); put("kind", "app"); put("ip", r.ip)
                put("client", r.header("X-ValsaLia-Client-Version") ?: "unknown"); put("device_id", d.id); put("device_name", name)
            }
        }
        return json(buildJsonObject { put("device_id", d.id); put("device_token", d.token); put("name", a.name); put("role", a.role); put("plan", a.plan) })
    }

    private fun checkCode(r: Req): Reply {
        val c = codes[r.query["code"]] ?: fail(404, "INVALID_OR_EXPIRED_CODE", "no such code")
        return json(buildJsonObject {
            // An invite names its invitee (none for a referral); an account or member code, the account it signs in to.
            put("name", c.name ?: if (c.kind == "invite") "" else c.account.name)
            put("role", if (c.kind != "invite") c.account.role else if (c.family) "member" else "powered")
            put("mode", when {
                c.kind == "account" -> "account_code"
                c.kind == "member" || c.passwordless -> "member_code"
                else -> null
            })
        })
    }

    private fun redeem(r: Req): Reply {
        val c = codes[r.json.str("code")] ?: fail(404, "INVALID_OR_EXPIRED_CODE", "no such code")
        val a = if (c.kind != "invite") c.account else {
            if (c.family) seatFree(c.account)
            val made = if (c.passwordless) {
                Account(nextID++, c.name ?: "Member", "", null, "member", c.account.plan).apply { email = "member-$id@family.invalid"; synthetic = true }
            } else {
                val email = freeEmail(r.json.str("email") ?: c.email)
                if (c.email != null && !c.email.equals(email, ignoreCase = true)) fail(403, "EMAIL_MISMATCH", "this invite is for another address")
                val password = newPassword(r.json.str("password"))
                Account(nextID++, c.name ?: email.substringBefore('@'), email, password, if (c.family) "member" else "powered", c.account.plan.takeIf { c.family } ?: "basic")
            }
            if (c.family) made.parent = c.account.id
            made.broughtBy = c.account.id
            accounts[made.id] = made
            if (--c.usesLeft <= 0) codes.remove(c.code)
            made
        }
        return signIn(a, r)
    }

    private fun me(d: Device): JsonObject {
        val a = d.account
        val expired = a.accessExpiresAt?.let { Instant.parse(it) < Instant.now() } ?: false
        return buildJsonObject {
            put("device_id", d.id); put("user_id", a.id); put("name", a.name); put("email", a.email)
            put("email_verified", a.emailVerified); put("access_expires_at", a.accessExpiresAt)
            put("access_state", if (expired) "expired" else "active"); put("role", a.role); put("pending_email", a.pendingEmail)
            put("identity_synthetic", a.synthetic); put("unread_messages", a.messages.count { !it.read }); put("block_ads", a.blockAds); put("plan", a.plan)
        }
    }

    private fun changeEmail(a: Account, b: JsonObject): Reply {
        if (b.str("current_password") != a.password) fail(403, "WRONG_PASSWORD", "the current password is wrong")
        if (b.str("new_email").equals(a.email, ignoreCase = true)) fail(400, "EMAIL_UNCHANGED", "that is the current address")
        a.pendingEmail = freeEmail(b.str("new_email"))
        notify(a, "email_change", "Confirm your new email", "A confirmation link was sent to ${a.pendingEmail}.")
        return empty()
    }

    private fun freeEmail(email: String?): String {
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "INVALID_EMAIL", "not an email address")
        if (accounts.values.any { it.email.equals(email, ignoreCase = true) || it.pendingEmail.equals(email, ignoreCase = true) }) {
            fail(409, "EMAIL_TAKEN", "that address belongs to another account")
        }
        return email
    }

    private fun newPassword(password: String?): String =
        password?.takeIf { it.length >= 8 } ?: fail(400, "PASSWORD_TOO_SHORT", "a password needs at least 8 characters")

    private fun revoke(d: Device) {
        d.revoked = true
        raise(listOf(d), "revoked")
    }

    private fun deviceItem(d: Device, current: Device) = buildJsonObject {
        put("id", d.id); put("name", d.description?.takeIf { it.isNotBlank() } ?: d.name); put("system_name", d.name)
        put("description", d.description); put("device_model", d.model.orEmpty()); put("created_at", d.createdAt)
        put("last_seen", d.lastSeen); put("is_current", d == current); put("rx_bytes", d.rx); put("tx_bytes", d.tx)
    }

    private fun codeOf(a: Account, kind: String): Code =
        codes.values.firstOrNull { it.account == a && it.kind == kind } ?: mint(Code(newCode(), kind, a))

    private fun rotate(a: Account, kind: String): Code {
        codes.values.removeIf { it.account == a && it.kind == kind }
        return codeOf(a, kind)
    }

    private fun mint(c: Code): Code = c.also { codes[it.code] = it }

    private fun minted(c: Code) = buildJsonObject { put("code", c.code); put("url", "${baseURL}i/${c.code}"); put("expires_at", null as String?) }

    // ---- Events and messages -----------------------------------------------------------------

    private fun raise(to: List<Device>, type: String) {
        val at = now().toString()
        for (d in to) events += Event(++seq, d, type, at)
    }

    private fun notify(a: Account, kind: String, title: String, body: String) {
        a.messages += Message(nextID++, kind, title, body, now().toString())
        raise(a.devices(), "message")
    }

    /** Events after [since] (none when it is null: "from now"), with the newest cursor. */
    private fun eventsFor(d: Device, since: Long?): JsonObject = buildJsonObject {
        put("cursor", seq)
        putJsonArray("events") {
            if (since != null) events.filter { it.device == d && it.seq > since }.forEach {
                add(buildJsonObject { put("id", it.seq); put("type", it.type); put("created_at", it.at) })
            }
        }
    }

    /** The account's messages, newest first; reading them marks them read. */
    private fun messages(a: Account): JsonObject = buildJsonObject {
        put("unread", a.messages.count { !it.read })
        putJsonArray("messages") {
            for (m in a.messages.reversed()) {
                add(buildJsonObject { put("id", m.id); put("kind", m.kind); put("title", m.title); put("body", m.body); put("created_at", m.at); put("read", m.read) })
            }
        }
    }.also { a.messages.forEach { it.read = true } }

    // ---- Servers, settings, place ------------------------------------------------------------

    /** A seeded server as this device sees it: its tunnel address, its proxy id, and the ad-blocking DNS when asked for. */
    private fun serverFor(s: JsonObject, d: Device): JsonObject {
        val out = s.toMutableMap()
        out -= listOf("unavailable", "block_dns")
        out["my_tunnel_ip"] = JsonPrimitive("10.8.${d.id / 250}.${d.id % 250 + 2}")
        out["my_proxy_uuid"] = JsonPrimitive(d.proxyUUID)
        if (d.account.blockAds || d.account.safe) s["block_dns"]?.let { out["dns"] = it }
        secondOperator?.takeIf { "recommend_asn" !in s }?.let {
            out["recommend_rank"] = JsonPrimitive(1); out["recommend_basis"] = JsonPrimitive("asn"); out["recommend_asn"] = JsonPrimitive(it)
        }
        return JsonObject(out)
    }

    private fun connectIntent(b: JsonObject): Reply {
        val s = servers.firstOrNull { it.long("server_id") == b.long("server_id") }
        return when {
            s == null -> json(buildJsonObject { put("code", "NOT_FOUND") }, 404)
            s.bool("unavailable") == true -> json(buildJsonObject { put("code", "NODE_UNAVAILABLE") }, 503)
            else -> json(buildJsonObject { put("status", "ready") })
        }
    }

    private fun putSettings(d: Device, b: JsonObject): JsonObject {
        val next = d.settings.toMutableMap()
        for ((k, v) in b) when (k) {
            "mode" -> next[k] = v.takeIf { (it as? JsonPrimitive)?.content in setOf("manual", "auto") } ?: fail(400, "BAD_REQUEST", "mode is manual or auto")
            "auto_connect_on_boot", "lan_bypass" -> next[k] = v.takeIf { (it as? JsonPrimitive)?.booleanOrNull != null } ?: fail(400, "BAD_REQUEST", "$k is a boolean")
            "countries" -> next[k] = v.takeIf { e -> e is JsonArray && e.all { (it as? JsonPrimitive)?.isString == true } }
                ?: fail(400, "BAD_REQUEST", "countries is a list of codes")
        }
        d.settings = JsonObject(next)
        return d.settings
    }

    private fun place(r: Req): JsonObject =
        JsonObject(mapOf("ip" to JsonPrimitive(r.ip)) + ((seed["places"] as? JsonObject)?.get(r.ip) as? JsonObject).orEmpty())

    // ---- Family ------------------------------------------------------------------------------

    private fun owner(a: Account): Account =
        a.takeIf { it.role == "powered" && it.parent == null } ?: fail(403, "FORBIDDEN", "only the family's owner may do this")

    /** The account whose switches hold for [a]'s family: its owner, or [a] itself. */
    private fun head(a: Account): Account = a.parent?.let { accounts[it] } ?: a

    /** The devices signed in across [a]'s family, its own included: what its seats count. */
    private fun familyDevices(a: Account): Int = a.devices().size + accounts.values.filter { it.parent == a.id }.sumOf { it.devices().size }

    /** The family as its owner [a] sees it: the members, [a] left out, and the devices in its seats. */
    private fun roster(a: Account): JsonObject {
        val members = accounts.values.filter { it.parent == a.id }
        return buildJsonObject {
            putJsonArray("members") {
                for (m in members) add(buildJsonObject {
                    put("id", m.id); put("name", m.name); put("email", if (m.synthetic) "" else m.email); put("role", m.role)
                    put("suspended", m.suspended); put("safe", m.safe)
                    putJsonArray("devices") {
                        for (d in m.devices()) add(buildJsonObject {
                            put("id", d.id); put("description", d.description); put("name", d.name); put("device_model", d.model); put("last_seen", d.lastSeen)
                        })
                    }
                    put("traffic_bytes", m.devices().sumOf { it.rx + it.tx })
                    put("brought_in", accounts.values.count { it.broughtBy == m.id })
                    put("parent_label", m.label)
                })
            }
            put("seats_used", familyDevices(a))
            put("seats_limit", a.seats)
        }
    }

    /** Refuses, as a device over the limit is refused, when every seat of [a]'s family is taken. */
    private fun seatFree(a: Account) {
        a.seats?.let { if (familyDevices(a) >= it) fail(403, "DEVICE_LIMIT_REACHED", "every seat of this family is taken") }
    }

    private fun familyInvite(a: Account, b: JsonObject): Reply {
        seatFree(a)
        val invite = Code(newCode(), "invite", a, b.str("name")?.takeIf { it.isNotBlank() }, b.str("email"), true, b.bool("passwordless") ?: false)
        invite.usesLeft = b.long("max_uses")?.takeIf { it > 0 } ?: 1
        return json(minted(mint(invite)))
    }

    private fun familyMember(r: Req, a: Account, id: Long, rest: String): Reply {
        val m = accounts[id]?.takeIf { it.parent == owner(a).id } ?: fail(404, "NOT_FOUND", "no such family member")
        val on = { r.json.bool("on") ?: fail(400, "BAD_REQUEST", "on is required") }
        when {
            r.method == "DELETE" && rest == "" -> {
                m.devices().forEach { revoke(it) }
                codes.values.removeIf { it.account == m }
                accounts.remove(m.id)
            }
            rest == "/code/rotate" -> return json(buildJsonObject { put("code", rotate(m, "member").code) })
            rest == "/safe" -> { m.safe = on(); raise(m.devices(), "servers_changed") }
            rest == "/suspend" -> { m.suspended = on(); raise(m.devices(), "servers_changed") }
            rest == "/rename" -> m.label = r.json.str("label")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "NAME_REQUIRED", "a label is required")
            else -> {
                val g = Regex("/devices/(\\d+)/revoke").matchEntire(rest) ?: fail(404, "NOT_FOUND", "no such endpoint")
                revoke(m.devices().firstOrNull { it.id == g.groupValues[1].toLong() } ?: fail(404, "NOT_FOUND", "no such device"))
            }
        }
        return empty()
    }

    // ---- Measurements ------------------------------------------------------------------------

    private fun known(serverID: Long?) = servers.any { it.long("server_id") == serverID }

    private fun checkTargets(r: Req): Reply {
        if (!known(r.query["server_id"]?.toLongOrNull())) fail(404, "NOT_FOUND", "no such server")
        if (targetsRefused) fail(500, "INTERNAL", "the target list could not be read")
        // A target that names its countries is due only to a client in one of them; without a country, every one is.
        val country = r.query["country"]
        return json(buildJsonObject {
            putJsonArray("targets") {
                for (t in targets.getValue("targets") as JsonArray) {
                    val o = t.jsonObject
                    val countries = (o["countries"] as? JsonArray)?.map { it.jsonPrimitive.content }
                    if (country != null && countries != null && countries.none { it.equals(country, ignoreCase = true) }) continue
                    add(JsonObject(o - "path" - "countries" + ("url" to JsonPrimitive(baseURL + o.str("path")!!.trimStart('/')))))
                }
            }
        })
    }

    private fun checks(b: JsonObject): Reply {
        val sweep = b.str("sweep_id") ?: fail(400, "BAD_REQUEST", "sweep_id is required")
        for (e in b["results"] as? JsonArray ?: fail(400, "BAD_REQUEST", "results is required")) {
            val o = e as? JsonObject ?: continue
            if (known(o.long("server_id"))) checks["$sweep|${o.long("server_id")}|${o.long("target_id")}"] = o
        }
        return empty()
    }

    private fun nodeProbes(b: JsonObject): Reply {
        val sweep = b.str("sweep_id") ?: fail(400, "BAD_REQUEST", "sweep_id is required")
        val results = b["results"] as? JsonArray ?: fail(400, "BAD_REQUEST", "results is required")
        var written = 0
        var redelivered = 0
        val refused = buildJsonArray {
            for (e in results) {
                val o = e as? JsonObject
                val layer = o?.str("layer")
                val serverID = o?.long("server_id")
                val key = "$sweep|$serverID|$layer"
                when {
                    o == null || layer == null -> add(buildJsonObject { put("layer", layer ?: "?"); put("reason", "malformed") })
                    !known(serverID) -> add(buildJsonObject { put("layer", layer); put("reason", "unknown server") })
                    probes.any { it.key == key } -> redelivered++
                    else -> {
                        val measured = o.bool("measured") ?: false
                        val protocol = if (measured) carried[layer] else null
                        probes += Probe(key, b.str("country"), b.long("asn"), serverID!!, protocol, o.bool("ok") ?: false, Instant.now())
                        written++
                    }
                }
            }
        }
        if (written == results.size) return empty()
        return json(buildJsonObject { put("written", written); put("redelivered", redelivered); put("refused", refused) })
    }

    /** Each transport's availability on one network: the share of its carry probes that got through, out of 100. */
    private fun operator(q: Map<String, String>): Reply {
        val country = q["country"] ?: fail(400, "BAD_REQUEST", "country is required")
        val asn = q["asn"]?.toLongOrNull() ?: fail(400, "BAD_REQUEST", "asn is required")
        val days = q["days"]?.toLongOrNull() ?: 7
        val wanted = q["servers"]?.split(',')?.mapNotNull { it.trim().toLongOrNull() }?.toSet()
        val since = Instant.now().minus(days, ChronoUnit.DAYS)
        val counted = probes.filter {
            it.protocol != null && it.country == country && it.asn == asn && !it.at.isBefore(since) && (wanted == null || it.serverID in wanted)
        }
        return json(buildJsonObject {
            put("country", country); put("asn", asn); put("days", days)
            putJsonArray("nodes") {
                for ((k, group) in counted.groupBy { it.serverID to it.protocol!! }) {
                    val availability = 100.0 * group.count { it.ok } / group.size
                    if (availability >= (q["min"]?.toDoubleOrNull() ?: 0.0)) {
                        add(buildJsonObject { put("server_id", k.first); put("protocol", k.second); put("availability", availability) })
                    }
                }
            }
        })
    }

    private fun speedConfig(): JsonObject {
        val s = seed.getValue("speedtest").jsonObject
        return JsonObject(s + mapOf(
            "down_url" to JsonPrimitive(baseURL + SOURCE.trimStart('/')),
            "up_url" to JsonPrimitive(baseURL + SINK.trimStart('/')),
            "trace_url" to JsonPrimitive("${baseURL}speedtest/trace"),
        ))
    }

    /** The byte source (`?bytes=N` zero bytes, at most the ceiling) and the byte sink (counts what it is sent). */
    private fun speedBytes(r: Req): Reply {
        if (r.path == SINK) {
            val got = r.ex.requestBody.transferTo(OutputStream.nullOutputStream())
            return json(buildJsonObject { put("bytes", got) })
        }
        val ceiling = seed.getValue("speedtest").jsonObject.long("byte_ceiling")!!
        val n = (r.query["bytes"]?.toLongOrNull() ?: 0L).coerceIn(0L, ceiling)
        return Reply(200, "application/octet-stream", if (n == 0L) -1 else n) { out ->
            val block = ByteArray(64 * 1024)
            var left = n
            while (left > 0) {
                val k = minOf(left, block.size.toLong()).toInt()
                out.write(block, 0, k)
                left -= k
            }
        }
    }

    /** Records a run's bytes as this device's traffic on the run's day, once per run id. */
    private fun speedRun(d: Device, b: JsonObject): Reply {
        val run = b.str("run_id") ?: fail(400, "BAD_REQUEST", "run_id is required")
        val at = b.str("measured_at")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: fail(400, "BAD_REQUEST", "measured_at is required")
        if (speedRuns.add(run)) {
            val down = b.long("down_bytes") ?: 0L
            val up = b.long("up_bytes") ?: 0L
            d.rx += down
            d.tx += up
            d.daily.getOrPut(at.atOffset(ZoneOffset.UTC).toLocalDate().toString()) { LongArray(2) }.let { it[0] += down; it[1] += up }
        }
        return empty()
    }

    private fun stats(d: Device, days: Int): JsonObject = buildJsonObject {
        putJsonObject("lifetime") { put("rx_bytes", d.rx); put("tx_bytes", d.tx) }
        putJsonArray("daily") {
            val today = LocalDate.now(ZoneOffset.UTC)
            for (i in days.coerceIn(1, 366) - 1 downTo 0) {
                val date = today.minusDays(i.toLong()).toString()
                val v = d.daily[date] ?: LongArray(2)
                add(buildJsonObject { put("date", date); put("rx_bytes", v[0]); put("tx_bytes", v[1]) })
            }
        }
    }

    /** A text/event-stream brief composed from the ask's own fields. */
    private fun assistant(b: JsonObject): Reply {
        val style = b.str("style") ?: "plain"
        val lines = mutableListOf<JsonObject>()
        if (style != "plain" && style != "geek") {
            lines += buildJsonObject { put("error", "unknown style \"$style\"") }
        } else {
            val facts = listOf("lang", "asn", "tunnel", "server_id", "node", "transport", "routing", "device_model")
                .mapNotNull { k -> (b[k] as? JsonPrimitive)?.content?.let { "$k: $it" } }
            val question = b.str("question") ?: "How is my network?"
            lines += buildJsonObject { put("prompt", (facts + "style: $style" + "question: $question").joinToString("\n")) }
            val network = b.long("asn")?.let { "AS$it" }
            val brief = buildString {
                append(if (b.str("tunnel") == null) "The tunnel is down" else "The tunnel is ${b.str("tunnel")}")
                b.str("node")?.let { append(" through $it") }
                b.str("transport")?.let { append(" over $it") }
                network?.let { append(" from $it") }
                append(".")
                b.str("routing")?.let { append(" Routing: $it.") }
                if (style == "geek") b.long("server_id")?.let { append(" Server id $it.") }
                b.str("question")?.let { append(" You asked: $it") }
            }
            Regex("\\S+\\s*").findAll(brief).forEach { w -> lines += buildJsonObject { put("delta", w.value) } }
            lines += buildJsonObject { put("done", true); put("model", "central-stand-in"); put("network", network) }
        }
        val bytes = lines.joinToString("") { "data: $it\n\n" }.toByteArray()
        return Reply(200, "text/event-stream", 0) { it.write(bytes) }
    }

    // ---- Release and install files -----------------------------------------------------------

    private fun apkFile(): File? = release.str("apk")?.let(::File)?.takeIf { it.isFile }

    private fun androidRelease(): Reply {
        val f = apkFile() ?: fail(404, "NOT_FOUND", "no Android release")
        val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        val url = "${tlsURL}downloads/${f.name}"
        return json(buildJsonObject {
            put("version", release.str("version")); put("build", release.long("build"))
            put("store_url", url); put("store_sha256", sha); put("beta_url", url); put("beta_sha256", sha)
        })
    }

    private fun apk(name: String): Reply {
        val f = apkFile()?.takeIf { it.name == name } ?: fail(404, "NOT_FOUND", "no such file")
        return Reply(200, "application/vnd.android.package-archive", f.length()) { out -> f.inputStream().use { it.copyTo(out) } }
    }

    /** The install script of the fleet this Central holds, with byte ranges. */
    private fun fleetInstall(r: Req): Reply {
        val script = buildString {
            append("#!/bin/sh\n# Installs one node of this Central's fleet: fleet-install.sh <server id>\nset -eu\ncase \"\${1:-}\" in\n")
            for (s in servers) {
                append("  ${s.long("server_id")}) NAME='${s.str("name")}' ENDPOINT='${s.str("endpoint")}' PUBKEY='${s.str("server_pubkey")}' ;;\n")
            }
            append("  *) echo \"usage: \$0 <server id>\" >&2; exit 64 ;;\nesac\necho \"node \$NAME listens on \$ENDPOINT with key \$PUBKEY\"\n")
        }.toByteArray()
        val range = r.header("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, "text/x-shellscript", script.size.toLong()) { it.write(script) }
        val from = range.groupValues[1].toLong()
        if (from >= script.size) {
            r.ex.responseHeaders.add("Content-Range", "bytes */${script.size}")
            return Reply(416, null, -1)
        }
        val to = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, script.size - 1L)
        r.ex.responseHeaders.add("Content-Range", "bytes $from-$to/${script.size}")
        return Reply(206, "text/x-shellscript", to - from + 1) { it.write(script, from.toInt(), (to - from + 1).toInt()) }
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private fun newToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newCode(): String = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private fun fail(status: Int, code: String, message: String): Nothing = throw Refusal(status, code, message)

    private fun envelope(code: String, message: String) = buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }

    private fun json(e: JsonElement, status: Int = 200): Reply {
        val bytes = e.toString().toByteArray()
        return Reply(status, "application/json", bytes.size.toLong()) { it.write(bytes) }
    }

    private fun text(s: String): Reply = s.toByteArray().let { b -> Reply(200, "text/plain", b.size.toLong()) { it.write(b) } }

    private fun empty(): Reply = Reply(204, null, -1)

    companion object {
        /** The system property naming the running stand-in's base URL, for `Central.debugBaseURLSource`. */
        const val URL_PROPERTY = "valsalia.central.url"

        private const val SOURCE = "/speedtest/down"
        private const val SINK = "/speedtest/up"
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** Carry layers of the node probes, by the transport each proves. */
        private val carried = mapOf(
            "awgTCP" to "awg", "vlessCarry" to "vless-reality", "xhttpCarry" to "vless-xhttp", "wsCarry" to "vmess-ws", "apigwCarry" to "vmess-apigw",
        )

        /** Starts a stand-in seeded from central-seed.json on a free loopback port and names it in [URL_PROPERTY]. */
        fun start(): CentralStandIn {
            val text = CentralStandIn::class.java.getResourceAsStream("/central-seed.json")?.use { it.readBytes().decodeToString() }
                ?: File("stubs/central/central-seed.json").readText()
            return CentralStandIn(Json.parseToJsonElement(text).jsonObject).also {
                it.server.start()
                it.tls.start()
                System.setProperty(URL_PROPERTY, it.baseURL)
            }
        }

        private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    }
}
