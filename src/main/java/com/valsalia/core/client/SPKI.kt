package com.valsalia.core.client

import java.security.MessageDigest
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.util.Base64

/**
 * SPKI SHA-256 of an X.509 certificate. Tag-walks the DER encoding down to the
 * `subjectPublicKeyInfo` TLV (length-checked, non-minimal long-form lengths rejected
 * per DER), then hashes it with SHA-256 and Base64-encodes the digest.
 */
internal object SPKI {
  /**
   * Base64 SHA-256 of the certificate's subjectPublicKeyInfo, or null if it can't be extracted.
   */
  fun sha256(certificate: X509Certificate): String? {
    // A certificate that cannot be encoded gives null, the same as one whose key info cannot be
    // found.
    val der = try {
      certificate.encoded
    } catch (e: CertificateEncodingException) {
      null
    } ?: return null
    val spki = subjectPublicKeyInfo(der) ?: return null
    return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(spki))
  }

  /** Tag and offsets of one DER TLV. */
  private class Element(val tag: Int, val contentStart: Int, val wholeStart: Int, val end: Int)

  /**
   * One DER TLV (tag-length-value) at [offset]; null if malformed. The length is
   * DER-checked so a malformed encoding can't change the bytes we hash: definite
   * long form only; indefinite length (0x80) and leading-zero length octets are
   * rejected; long form may use at most 4 octets. [offset,limit) bounds it.
   */
  private fun element(der: ByteArray, offset: Int, limit: Int): Element? {
    if (offset >= limit || limit > der.size) return null
    val tag = der[offset].toInt() and 0xFF
    if (offset + 1 >= limit) return null
    val first = der[offset + 1].toInt() and 0xFF
    val length: Int
    val contentStart: Int
    if (first and 0x80 == 0) {
      length = first
      contentStart = offset + 2
    } else {
      val count = first and 0x7F
      // 0 = indefinite (invalid in DER); more than 4 octets is not accepted.
      if (count < 1 || count > 4 || offset + 2 + count > limit) return null
      // DER minimal length: no leading zero octet, and the value must not fit the
      // short form (< 0x80).
      if (der[offset + 2].toInt() and 0xFF == 0) return null
      var v = 0
      var p = offset + 2
      var j = 0
      while (j < count) {
        // Big-endian: length octets 0x01 0x00 give 256. Four octets starting at 0x80 or above make
        // v negative.
        v = (v shl 8) or (der[p].toInt() and 0xFF)
        p++
        j++
      }
      // A negative v from four octets also fails here, so no length above Int.MAX_VALUE gets
      // through.
      if (v < 0x80) return null
      length = v
      contentStart = p
    }
    val end = contentStart + length
    if (end > limit) return null
    return Element(tag, contentStart, offset, end)
  }

  /**
   * subjectPublicKeyInfo TLV bytes from a cert DER: Cert(0x30) > TBSCertificate(0x30) >
   * [version [0]] + serial + signature + issuer + validity + subject(skip) + SPKI(0x30).
   * Fixed certificate shape — no general parser.
   */
  fun subjectPublicKeyInfo(der: ByteArray): ByteArray? {
    val certificate = element(der, 0, der.size)?.takeIf { it.tag == 0x30 } ?: return null
    val tbs = element(der, certificate.contentStart, certificate.end)?.takeIf { it.tag == 0x30 } ?: return null
    val tbsEnd = tbs.end
    var item = element(der, tbs.contentStart, tbsEnd) ?: return null
    // The version field is optional and comes first only when present, so it is skipped only when
    // the [0] tag is seen.
    if (item.tag == 0xA0) item = element(der, item.end, tbsEnd) ?: return null
    // After this, item is the sixth TBS field; its tag is still checked below.
    repeat(5) { item = element(der, item.end, tbsEnd) ?: return null } // serial, signature, issuer, validity, subject
    if (item.tag != 0x30) return null
    // The hash covers the whole TLV, tag and length octets included, not just its content.
    return der.copyOfRange(item.wholeStart, item.end)
  }
}
