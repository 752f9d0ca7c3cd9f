package com.valsalia.android.store

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The last thing the user asked the app to connect to: one manual server, or a
 * choice filter (any country or AI, with an optional provider underneath).
 */
sealed class LastRequest {
    /** A picked server: its node id. */
    data class Manual(val id: Long) : LastRequest()

    /** Any country; [asn] is an optional provider filter. */
    data class AI(val asn: Long? = null) : LastRequest()

    /** One specific country; [asn] is an optional provider filter. */
    data class Country(val code: String, val asn: Long? = null) : LastRequest()

    /** The country it is a walk to, if it is one. */
    val walkCountry: String?
        get() = (this as? Country)?.code?.uppercase()

    /** The node it points at, if it points at one. */
    val node: Long?
        get() = (this as? Manual)?.id

    /** Whether it is a walk: a country or AI request rather than a manual server. */
    val isAWalk: Boolean
        get() = this is Country || this is AI

    companion object {
        /**
         * Regex.matches needs the whole string to match, so "deu" or " de" fails while "de"
         * passes.
         */
        private val CODE = Regex("[A-Za-z]{2}")
        private const val KIND = "kind"

        private const val MANUAL = "manual"
        private const val ID = "id"
        private const val COUNTRY_KIND = "country"
        /**
         * The same text as COUNTRY_KIND, but used as a key: "country" is both the kind value and
         * the field holding the code.
         */
        private const val COUNTRY = "country"
        private const val AI_KIND = "ai"
        private const val ASN = "asn"
        /**
         * Only checked when decoding an AI request and never kept; encode does not write it.
         */
        private const val COUNTRIES_OF_0_15 = "countries"

        fun encode(request: LastRequest): String = buildJsonObject {
            when (request) {
                is Manual -> {
                    put(KIND, MANUAL)
                    put(ID, request.id)
                }
                is AI -> {
                    put(KIND, AI_KIND)
                    request.asn?.let { put(ASN, it) }
                }
                is Country -> {
                    put(KIND, COUNTRY_KIND)
                    // Uppercased here and again on decode, so "de" and "DE" round-trip to the same
                    // Country.
                    put(COUNTRY, request.code.uppercase())
                    request.asn?.let { put(ASN, it) }
                }
            }
        }.toString()

        fun decode(text: String): LastRequest? = try {
            val root = Json.parseToJsonElement(text) as? JsonObject
            val kind = root?.word(KIND)
            // A missing, non-string or unknown kind gives null rather than a default request.
            if (root == null || kind == null) null else when (kind) {
                MANUAL -> root.wholeAbove0(ID)?.let { Manual(it) }
                COUNTRY_KIND -> {
                    root.operatorOrNotOne { asn ->
                        root.word(COUNTRY)?.takeIf(CODE::matches)?.uppercase()?.let {
                            Country(it, asn)
                        }
                    }
                }
                AI_KIND -> {
                    root.operatorOrNotOne { asn ->
                        // A countries list, if present, must be an array of strings.
                        val of0To15 = root[COUNTRIES_OF_0_15]
                        // One non-string entry, or a non-array value, rejects the whole AI
                        // request.
                        if (of0To15 != null &&
                            (of0To15 !is JsonArray ||
                                of0To15.any { it !is JsonPrimitive || !it.isString })
                        ) null else AI(asn)
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            // Malformed JSON or any other failure reads as "no last request" instead of throwing.
            null
        }

        /**
         * An absent asn means no provider filter. A present but invalid one, such as 0, -3 or
         * "13335", rejects the request.
         */
        private fun JsonObject.operatorOrNotOne(request: (asn: Long?) -> LastRequest?): LastRequest? {
            val asn = wholeAbove0(ASN)
            return if (containsKey(ASN) && asn == null) null else request(asn)
        }

        private fun JsonObject.word(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull

        /**
         * Quoted numbers are refused, so "7" gives null while 7 gives 7; 0, negatives and
         * fractions also give null.
         */
        private fun JsonObject.wholeAbove0(key: String): Long? =
            (this[key] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.longOrNull
                ?.takeIf { it > 0 }
    }
}
