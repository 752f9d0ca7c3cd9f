/*
 * Holds the server record the app decodes from the network, along with its display helpers.
 * Server.Serializer is the only bridge to the wire. On decoding it reads the flat Surface shape,
 * rejects records missing required keys, splits comma strings into lists and regroups the
 * recommend_* keys into a Recommendation. On encoding it flattens a Server back the same way.
 * Computed properties then derive place labels and flag emoji from city, country, location and
 * countryCode, using flagFor and trimmedOrNull from this file.
 */
package com.valsalia.core.models

import com.valsalia.core.logic.foundationRegionNames
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Drops only truly empty pieces and keeps whitespace-only ones: "a,,b," gives [a, b], while " ,a"
 * gives [" ", "a"], so callers trim afterwards.
 */
internal fun String.splitOnCommaSwiftStyle(): List<String> = split(",").filter { it.isNotEmpty() }

/**
 * Flag emoji for a two-letter region code, or null if `code` isn't one.
 * Uppercases the input and shifts A..Z into the regional indicator symbols U+1F1E6..U+1F1FF.
 */
fun flagFor(code: String?): String? {
    // Exactly two characters are needed because a flag is a pair of regional indicator symbols.
    if (code == null || code.length != 2) return null
    val upper = code.uppercase()
    val sb = StringBuilder()
    for (c in upper) {
        // Digits, punctuation or letters outside A..Z reject the whole code instead of yielding
        // half a flag.
        if (c !in 'A'..'Z') return null
        // For "us", U is offset 20 and S is offset 18 from A, so the code points are 0x1F1E6+20
        // and 0x1F1E6+18, which render together as one flag.
        sb.appendCodePoint(0x1F1E6 + (c.code - 'A'.code))
    }
    return sb.toString()
}

/**
 * Region name for a two-letter region code. `null` when the code isn't two characters
 * long or no name is available.
 */
fun regionName(code: String): String? {
    if (code.length != 2) return null
    // Keys are looked up in uppercase, so "de" and "DE" resolve to the same name.
    return foundationRegionNames[code.uppercase()]
}

/**
 * Null, empty and whitespace-only input all yield null; otherwise the trimmed text is returned, so
 * "  Paris " gives "Paris".
 */
internal fun trimmedOrNull(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }

// Wire form is the flat `Surface` shape: list fields travel as comma strings
// and the recommendation is spread over `recommend_*` keys.
@Serializable(with = Server.Serializer::class)
data class Server(
    val id: Long,
    val name: String,
    val location: String,
    val endpoint: String,
    val pubkey: String,
    val tunnelIP: String,
    /**
     * Split from the comma-separated wire `allowed_ips` field, each entry trimmed.
     */
    val allowedIPs: List<String>,
    /**
     * Split from the comma-separated wire `dns` field, each entry trimmed and
     * blanks dropped; `null` when no entry remains.
     */
    val dns: List<String>?,
    val awg: AWGParams? = null,
    val country: String? = null,
    val countryCode: String? = null,
    val city: String? = null,
    val pingable: Boolean = true,
    val viaRelay: Boolean = false,
    val entry: EntryPoint? = null,
    val relayLegMs: Long? = null,
    val isPrivate: Boolean = false,
    val transports: List<Transport> = emptyList(),
    val myProxyUUID: String? = null,
    val frontPort: Long = 0,
    val pingKey: String? = null,
    val provider: String? = null,
    val recommendation: Recommendation? = null,
) {

    /**
     * This record with [recommendation] replaced.
     */
    fun carrying(recommendation: Recommendation?): Server =
        copy(recommendation = recommendation)

    /**
     * Redacts the tunnel IP, the proxy UUID and the ping key.
     */
    override fun toString(): String =
        "Server(id=$id, name=$name, location=$location, endpoint=$endpoint, " +
            "pubkey=$pubkey, tunnelIP=${tunnelIP.redacted()}, allowedIPs=$allowedIPs, dns=$dns, " +
            "awg=$awg, country=$country, countryCode=$countryCode, city=$city, pingable=$pingable, " +
            "viaRelay=$viaRelay, entry=$entry, relayLegMs=$relayLegMs, isPrivate=$isPrivate, " +
            "transports=$transports, myProxyUUID=${myProxyUUID.redacted()}, frontPort=$frontPort, pingKey=${pingKey.redacted()}, " +
            "provider=$provider, recommendation=$recommendation)"

    /** Whether any transport uses the vless-reality protocol. */
    val hasProxyRung: Boolean
        get() = transports.any { it.protocolName == "vless-reality" }

    /**
     * The trimmed city, else the trimmed country; null when neither is set.
     */
    val placeName: String?
        get() = city.trimmedOrNull() ?: country.trimmedOrNull()

    /** Whether a human place leads in the UI. */
    val leadsWithPlace: Boolean
        get() = placeName != null

    /**
     * The place name when there is one, else [location].
     */
    val placeLabel: String
        get() = placeName ?: location

    /** Flag for this server's country code. */
    val countryFlag: String? get() = flagFor(countryCode)

    /**
     * Describes where a relayed connection enters; every field is optional, and countryCode uses
     * its snake-case wire key.
     */
    @Serializable
    data class EntryPoint(
        val name: String? = null,
        val country: String? = null,
        @SerialName("country_code") val countryCode: String? = null,
        val city: String? = null,
    ) {
        // Null when countryCode is absent or is not a two-letter A..Z code, as flagFor decides.
        val flag: String? get() = flagFor(countryCode)
        // Unlike placeName, these values are not trimmed, and an empty string wins over later
        // fallbacks; with nothing set the label is the empty string.
        val label: String get() = city ?: country ?: name ?: ""
    }

    /**
     * Ranking hint attached to a [Server].
     */
    @Serializable
    data class Recommendation(
        val rank: Long? = null,
        val basis: String,
        val asn: Long? = null,
        @Required val legs: List<Leg> = emptyList(),
    ) {
        /**
         * One leg of the recommendation.
         */
        @Serializable
        data class Leg(
            val transport: String,
            @SerialName("carry_rate") val carryRate: Double,
            val confidence: Double,
        )
    }

    /**
     * Owns all wire conversion for Server, so the annotated data class never exposes its own field
     * layout.
     */
    internal object Serializer : KSerializer<Server> {
        /**
         * Reusing the Surface descriptor makes formats see the flat snake-case key set rather than
         * the nested Server shape.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): Server {
            // Surface decodes every key as optional; the checks below decide which ones a Server
            // must have.
            val v = decoder.decodeSerializableValue(Surface.serializer())
            // allowed_ips must be present, but an empty string is accepted and gives an empty
            // list.
            val allowedIPs = (v.allowedIPs ?: missing("allowed_ips")).splitOnCommaSwiftStyle()
                .map { it.trim() }
            // A missing dns key is treated as an empty string. "a, ,b" splits to [a, " ", b],
            // trims to [a, "", b] and filters to [a, b]; a list left empty becomes null.
            val dns = (v.dns ?: "").splitOnCommaSwiftStyle()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .ifEmpty { null }
            // Only a rank or an ASN creates a Recommendation, so a record carrying just
            // recommend_basis or recommend_transports gets none; an absent basis becomes the empty
            // string.
            val recommendation = if (v.recommendRank != null || v.recommendASN != null) {
                Recommendation(
                    rank = v.recommendRank,
                    basis = v.recommendBasis ?: "",
                    asn = v.recommendASN,
                    legs = v.recommendTransports ?: emptyList(),
                )
            } else {
                null
            }
            // Missing required keys throw SerializationException naming the wire key. Optional
            // fields fall back to pingable true, viaRelay and isPrivate false, frontPort 0 and no
            // transports, matching the constructor defaults.
            return Server(
                id = v.id ?: missing("server_id"),
                name = v.name ?: missing("name"),
                location = v.location ?: missing("location"),
                endpoint = v.endpoint ?: missing("endpoint"),
                pubkey = v.pubkey ?: missing("server_pubkey"),
                tunnelIP = v.tunnelIP ?: missing("my_tunnel_ip"),
                allowedIPs = allowedIPs,
                dns = dns,
                awg = v.awg,
                country = v.country,
                countryCode = v.countryCode,
                city = v.city,
                pingable = v.pingable ?: true,
                viaRelay = v.viaRelay ?: false,
                entry = v.entry,
                relayLegMs = v.relayLegMs,
                isPrivate = v.isPrivate ?: false,
                transports = v.transports ?: emptyList(),
                myProxyUUID = v.myProxyUUID,
                frontPort = v.frontPort ?: 0,
                pingKey = v.pingKey,
                provider = v.provider,
                recommendation = recommendation,
            )
        }

        override fun serialize(encoder: Encoder, value: Server) {
            val recommendation = value.recommendation
            // Encoding is not an exact inverse of decoding. An empty dns list reads back as null,
            // and a Recommendation with neither rank nor asn reads back as null. Empty transports,
            // legs and basis are written as null and restored to empty on decode.
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(
                    id = value.id,
                    name = value.name,
                    location = value.location,
                    endpoint = value.endpoint,
                    pubkey = value.pubkey,
                    tunnelIP = value.tunnelIP,
                    allowedIPs = value.allowedIPs.joinToString(","),
                    dns = value.dns?.joinToString(",") ?: "",
                    awg = value.awg,
                    pingable = value.pingable,
                    frontPort = value.frontPort,
                    viaRelay = value.viaRelay,
                    isPrivate = value.isPrivate,
                    entry = value.entry,
                    relayLegMs = value.relayLegMs,
                    country = value.country,
                    countryCode = value.countryCode,
                    city = value.city,
                    transports = value.transports.takeIf { it.isNotEmpty() },
                    myProxyUUID = value.myProxyUUID,
                    pingKey = value.pingKey,
                    provider = value.provider,
                    recommendRank = recommendation?.rank,
                    recommendBasis = recommendation?.basis?.takeIf { it.isNotEmpty() },
                    recommendASN = recommendation?.asn,
                    recommendTransports = recommendation?.legs?.takeIf { it.isNotEmpty() },
                ),
            )
        }

        /**
         * Mirrors the wire keys one to one. Every field is nullable with a null default, so absent
         * keys decode without error and validation happens in deserialize.
         */
        @Serializable
        private data class Surface(
            @SerialName("server_id") val id: Long? = null,
            val name: String? = null,
            val location: String? = null,
            val endpoint: String? = null,
            @SerialName("server_pubkey") val pubkey: String? = null,
            @SerialName("my_tunnel_ip") val tunnelIP: String? = null,
            @SerialName("allowed_ips") val allowedIPs: String? = null,
            val dns: String? = null,
            val awg: AWGParams? = null,
            val country: String? = null,
            @SerialName("country_code") val countryCode: String? = null,
            val city: String? = null,
            val pingable: Boolean? = null,
            @SerialName("via_relay") val viaRelay: Boolean? = null,
            val entry: EntryPoint? = null,
            @SerialName("relay_leg_ms") val relayLegMs: Long? = null,
            @SerialName("private") val isPrivate: Boolean? = null,
            val transports: List<Transport>? = null,
            @SerialName("my_proxy_uuid") val myProxyUUID: String? = null,
            @SerialName("ping_key") val pingKey: String? = null,
            val provider: String? = null,
            @SerialName("front_port") val frontPort: Long? = null,
            @SerialName("recommend_rank") val recommendRank: Long? = null,
            @SerialName("recommend_basis") val recommendBasis: String? = null,
            @SerialName("recommend_asn") val recommendASN: Long? = null,
            @SerialName("recommend_transports") val recommendTransports: List<Recommendation.Leg>? = null,
        )

        /**
         * Returns Nothing, so it can sit on the right of ?: and the compiler treats the result as
         * non-null.
         */
        private fun missing(field: String): Nothing =
            throw SerializationException("Server requires \"$field\"")
    }
}

/** [trimmedOrNull] as an extension. */
@JvmName("trimmedOrNullExtension")
internal fun String?.trimmedOrNull(): String? = trimmedOrNull(this)
