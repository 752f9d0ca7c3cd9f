package com.valsalia.android.tunnel

/**
 * The outcome of a data phase. [bytes] == 0 means it moved nothing. [streamsOk]
 * counts parallel streams that completed. [answered] false means the client got
 * no answer from the server, so [statusCode] is not an HTTP answer; by default it
 * is true for a positive [statusCode].
 */
data class TransferResult(
  val bytes: Long,
  val ms: Long,
  val statusCode: Int,
  val phase: String,
  val failure: TunnelFailure? = null,
  val answered: Boolean = statusCode > 0,
  val streamsOk: Int = 0,
)
