/*
 * Records where this phone's traffic appears to leave, built through the companion from raw values
 * or a PublicPlace, then rendered as JSON fields, with asn and asName passed through redacted in
 * toString.
 */
package com.valsalia.core.models

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Where this phone's traffic apparently egresses: country, asn and as_name only.
 */
data class PhoneOrigin private constructor(
    val country: String?,
    val asn: Long?,
    val asName: String?,
) {
    companion object {
        // An AS name without its asn is dropped.
        operator fun invoke(country: String?, asn: Long?, asName: String?): PhoneOrigin =
            PhoneOrigin(country, asn, if (asn == null) null else asName)

        fun from(place: PublicPlace?): PhoneOrigin? {
            place ?: return null
            // A place with neither a country code nor an asn yields no origin at all, even if it
            // carries an AS name.
            if (place.countryCode == null && place.asn == null) return null
            return PhoneOrigin(
                country = place.countryCode,
                asn = place.asn,
                asName = place.asName,
            )
        }
    }

    override fun toString(): String =
        "PhoneOrigin(country=$country, asn=${redacted(asn)}, asName=${redacted(asName)})"

    val fields: JsonObject
        get() = buildJsonObject {
            country?.let { put("country", it) }
            asn?.let { put("asn", it) }
            asName?.let { put("as_name", it) }
        }
}
