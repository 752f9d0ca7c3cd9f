/*
 * Holds a public IP address with optional location and network details, cleaning every value on
 * the way in and building display labels from whichever parts are present. The constructor is
 * private, so the companion's invoke builds every instance in the shown code. It passes ip through
 * EgressCompare.normalize, turns blank text into null and drops ASNs that are not positive. The
 * Serializer decodes into a private, all-nullable Surface, rejects input without ip, and sends the
 * rest through invoke so decoded values get the same cleanup.
 */
package com.valsalia.core.models

import com.valsalia.core.logic.EgressCompare
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** All fields nullable except [ip]. */
@Serializable(with = PublicPlace.Serializer::class)
public data class PublicPlace private constructor(
  val ip: String,
  val country: String?,
  val countryCode: String?,
  val city: String?,
  val asn: Long?,
  val asName: String?,
  val asDomain: String?,
) {

  /**
   * Combined "who runs this address" label.
   */
  public val networkLabel: String? get() {
    // With neither an AS name nor an ASN the whole label is null; asName "Net" with asn 64500
    // gives "Net (AS64500)".
    val nameWithAsn = when {
      asName != null && asn != null -> "$asName (AS$asn)"
      asName != null -> asName
      asn != null -> "AS$asn"
      else -> return null
    }
    // A present domain is appended after a middle-dot separator, for example "Net (AS64500) · "
    // followed by the domain.
    return if (asDomain == null) nameWithAsn else "$nameWithAsn · $asDomain"
  }

  public val placeDescription: String? get() = when {
    city != null && country != null -> "$city, $country"
    country != null -> country
    city != null -> city
    else -> null
  }

  /**
   * Null whenever placeDescription is null, so callers can leave the sentence out entirely.
   */
  public val youAreHere: String? get() = placeDescription?.let { "You’re in $it" }

  /**
   * Unlike networkLabel, this label never includes the ASN.
   */
  public val operatorLabel: String? get() = listOfNotNull(asName, asDomain).let { parts ->
    if (parts.isEmpty()) null else parts.joinToString(" · ")
  }

  public val flag: String? get() = flagFor(countryCode)

  /**
   * ip, city and the AS fields go through redacted, while country and countryCode appear as
   * stored.
   */
  override fun toString(): String =
    "PublicPlace(ip=${redacted(ip)}, country=$country, countryCode=$countryCode, " +
      "city=${redacted(city)}, asn=${redacted(asn)}, asName=${redacted(asName)}, " +
      "asDomain=${redacted(asDomain)})"

  public companion object {
    /**
     * An asn of zero or below becomes null, and whitespace-only strings become null.
     */
    public operator fun invoke(
      ip: String,
      country: String?,
      countryCode: String?,
      city: String?,
      asn: Long? = null,
      asName: String? = null,
      asDomain: String? = null,
    ): PublicPlace =
      PublicPlace(
        ip = EgressCompare.normalize(ip),
        country = trimmedOrNull(country),
        countryCode = trimmedOrNull(countryCode),
        city = trimmedOrNull(city),
        asn = asn?.takeIf { it > 0 },
        asName = trimmedOrNull(asName),
        asDomain = trimmedOrNull(asDomain),
      )

    /**
     * Trims before the emptiness check, so "  " yields null and " Oslo " yields "Oslo".
     */
    private fun trimmedOrNull(value: String?): String? =
      value?.trim()?.takeIf { it.isNotEmpty() }
  }

  public object Serializer : KSerializer<PublicPlace> {
    override val descriptor: SerialDescriptor = Surface.serializer().descriptor

    override fun deserialize(decoder: Decoder): PublicPlace {
      // Every Surface field defaults to null, so a missing ip is reported here as a
      // SerializationException with a specific message.
      val decoded = decoder.decodeSerializableValue(Surface.serializer())
      return PublicPlace.invoke(
        ip = decoded.ip ?: throw SerializationException("PublicPlace requires \"ip\""),
        country = decoded.country,
        countryCode = decoded.countryCode,
        city = decoded.city,
        asn = decoded.asn,
        asName = decoded.asName,
        asDomain = decoded.asDomain,
      )
    }

    /**
     * Writes the stored, already cleaned values without running invoke again.
     */
    override fun serialize(encoder: Encoder, value: PublicPlace) {
      encoder.encodeSerializableValue(
        Surface.serializer(),
        Surface(
          ip = value.ip,
          country = value.country,
          countryCode = value.countryCode,
          city = value.city,
          asn = value.asn,
          asName = value.asName,
          asDomain = value.asDomain,
        ),
      )
    }

    /**
     * Snake_case keys are used for the three compound names.
     */
    @kotlinx.serialization.Serializable
    private data class Surface(
      val ip: String? = null,
      val country: String? = null,
      @SerialName("country_code") val countryCode: String? = null,
      val city: String? = null,
      val asn: Long? = null,
      @SerialName("as_name") val asName: String? = null,
      @SerialName("as_domain") val asDomain: String? = null,
    )
  }
}
