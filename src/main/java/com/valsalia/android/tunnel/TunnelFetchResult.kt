package com.valsalia.android.tunnel

/**
 * The outcome of a fetch through the tunnel, with its phase timings in milliseconds.
 */
class TunnelFetchResult(
  val answered: Boolean,
  val statusCode: Int,
  val phase: String,
  val failure: TunnelFailure?,
  val dnsMs: Long,
  val tcpMs: Long,
  val tlsMs: Long,
  val ttfbMs: Long,
  val totalMs: Long,
  val resolvedIP: String,
  val body: ByteArray?,
  val bodyBytes: Int,
  val bodyTruncated: Boolean,
) {
  // The resolved address and the body are redacted.
  override fun toString(): String {
    // An empty address stays empty, so the log shows whether one was resolved without showing
    // which.
    val redactedIP = if (resolvedIP.isEmpty()) "" else "<redacted>"
    // A null body prints as null. Any body, even an empty one, prints as the redaction mark.
    val redactedBody = if (body == null) null else "<redacted>"
    return "TunnelFetchResult(answered=$answered, status=$statusCode, phase=$phase, failure=$failure, " +
      "dns=$dnsMs, tcp=$tcpMs, tls=$tlsMs, ttfb=$ttfbMs, total=$totalMs, " +
      "resolvedIP=$redactedIP, body=$redactedBody, bodyBytes=$bodyBytes, truncated=$bodyTruncated)"
  }
}
