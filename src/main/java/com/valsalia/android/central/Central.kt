package com.valsalia.android.central

import com.valsalia.android.store.DeviceStore
import com.valsalia.core.client.CentralClient
import com.valsalia.core.client.CentralSession
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Central's public origin, and the builders of every client that talks to it.
 */
object Central {
    /**
     * This is the fallback whenever no debug source is set or the source answers null.
     */
    const val PRODUCTION_BASE_URL = "https://api.lanternway.example"

    /** A debug-only source for an origin that replaces [PRODUCTION_BASE_URL]; null or a null answer means none. */
    @Volatile var debugBaseURLSource: (() -> String?)? = null

    /** A debug-only source for the "simulate the dead direct road" switch. */
    @Volatile var debugDeadDirectSource: (() -> String?)? = null

    /**
     * The source is asked again on every call, so a changed override applies to the next client
     * that is built.
     */
    fun baseURL(): String = debugBaseURLSource?.invoke() ?: PRODUCTION_BASE_URL

    /** The debug override URL, or null when none is set. */
    fun overrideURL(): String? = debugBaseURLSource?.invoke()

    /**
     * The one door to Central. baseURL defaults to [baseURL]; redirects are never followed.
     */
    fun client(
        store: DeviceStore,
        clientVersion: String,
        baseURL: String = Central.baseURL(),
        http: okhttp3.OkHttpClient = CentralSession.make()
    ): CentralClient {
        // The device token is read once, when the client is built. The proxy credential is passed
        // as a lambda, so it is read from the store each time the client asks for it.
        return clientOn(baseURL, store.loadDeviceToken(), clientVersion, http) { store.acknowledgedProxyCredential }
    }

    /**
     * The same door pointed at an explicit origin, with redirects turned off on the given session.
     */
    internal fun clientOn(
        baseURL: String,
        deviceToken: String?,
        clientVersion: String,
        http: okhttp3.OkHttpClient,
        acknowledgedProxyCredential: () -> String?
    ): CentralClient {
        // newBuilder makes a copy, so the caller's session keeps its own redirect settings. A 3xx
        // answer comes back as a response instead of being followed to another host.
        return CentralClient(
            baseURL = baseURL.toHttpUrl(),
            deviceToken = deviceToken,
            clientVersion = clientVersion,
            http = http
                .newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build(),
            acknowledgedProxyCredential = acknowledgedProxyCredential
        )
    }

    /**
     * The door for event submission, the sibling of [client] whose session is
     * [CentralEndpoint.eventsClocks]. It also turns reportsWireFailures off.
     */
    fun eventsClient(
        store: DeviceStore,
        clientVersion: String,
        baseURL: String = Central.baseURL()
    ): CentralClient {
        // The events clocks are applied to a fresh session, not to the one that client() would
        // make by default.
        val c = client(store, clientVersion, baseURL, http = CentralEndpoint.eventsClocks(CentralSession.make()))
        // This is set after construction, so it applies to this events client only.
        c.reportsWireFailures = false
        return c
    }
}
