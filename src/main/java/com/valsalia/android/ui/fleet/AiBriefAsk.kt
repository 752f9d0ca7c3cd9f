package com.valsalia.android.ui.fleet

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.AssistantStyle
import com.valsalia.core.models.Server

import java.util.concurrent.CancellationException

/**
 * Builds the assistant ask from the same state the board renders — no
 * client instance, no re-probing. The voice rides in the ask as `style`.
 */
object AiBriefAsk {

    /**
     * `up` whenever the state is connected, else `down`. A connected state
     * anchors the node facts only when it carries fleet facts; otherwise
     * they come from the selected server.
     *
     * @param languageTag the device's BCP-47 tag, if any.
     * @param deviceModel `"{vendor} {model}"`, or null.
     */
    fun of(
        state: TunnelState?,
        selectedServerID: Long?,
        servers: List<Server>,
        asn: Long?,
        languageTag: String?,
        deviceModel: String?,
        style: AssistantStyle,
    ): AssistantAsk {
        val connected = state as? TunnelState.Connected
        // Only a connected state that carries fleet facts anchors the node. Otherwise nodeID and
        // node fall back to the selected server, and transport stays null.
        val anchor = connected?.takeIf { it.fleet != null }

        return AssistantAsk(
            lang = preferredLanguageSubtag(languageTag),
            asn = asn,
            tunnel = if (connected != null) "up" else "down",
            serverID = anchor?.serverID ?: selectedServerID,
            node = anchor?.name?.takeIf { it.isNotEmpty() }
                ?: selectedServerID?.let { id -> servers.find { it.id == id }?.name },
            transport = anchor?.fleet?.road?.takeIf { it.isNotEmpty() },
            routing = (connected?.russianRouting ?: RussianRouting.Everything).rawValue,
            deviceModel = deviceModel?.takeIf { it.isNotEmpty() },
            style = style.rawValue,
        )
    }

    /**
     * The tag's language subtag — everything before the first `-`/`_`.
     * Null for an absent or empty tag — the key is omitted, not sent blank.
     */
    fun preferredLanguageSubtag(tag: String?): String? {
        // "en-US" gives "en" and "pt_BR" gives "pt". A tag that starts with a separator yields an
        // empty subtag, which becomes null.
        val subtag = (tag ?: return null).takeWhile { it != '-' && it != '_' }
        return subtag.ifEmpty { null }
    }

    /**
     * The honest statement of exactly the facts that ride in the ask.
     */
    fun askWords(ask: AssistantAsk): String {
        val facts = buildList {
            ask.lang?.let { add("lang $it") }
            ask.asn?.let { add("AS$it") }
            ask.tunnel?.let { add("tunnel $it") }
            ask.node?.let { add("node $it") }
            ask.transport?.let { add("road $it") }
            ask.routing?.let { add("routing $it") }
            ask.style?.let { add("voice $it") }
        }
        // An ask with no set facts reads "no facts" rather than an empty string.
        return if (facts.isEmpty()) "no facts" else facts.joinToString(", ")
    }

    /**
     * Honest failure words. Cancellation is named, not phrased as a
     * central failure, and is checked first.
     */
    fun failureWords(error: Throwable): String = when {
        // This is checked first so that a cancellation is never worded as a central failure.
        // Kotlin's coroutine CancellationException is an alias of this class, so it matches here
        // too.
        error is CentralClientError.Cancelled || error is CancellationException ->
            "cancelled by this app"
        error is CentralClientError.Unauthorized ->
            "central refused the token"
        // With a null code the text keeps a trailing space, as in "central answered 503 ".
        error is CentralClientError.Server ->
            "central answered ${error.statusCode} ${error.code?.rawValue ?: ""}" +
                (error.message?.let { " \u2014 $it" } ?: "")
        error is CentralClientError.Transport ->
            "the wire failed"
        else ->
            error::class.java.simpleName
    }
}
