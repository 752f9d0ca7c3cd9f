package com.valsalia.android.tunnel

/**
 * Requests carried through the tunnel, each passed as JSON.
 */
interface TunnelDialer {

  /**
   * Each call takes its request as a JSON string and answers a string.
   */
  fun ping(requestJson: String): String

  /** Starts a fetch and answers its progress id. */
  fun fetch(requestJson: String): String

  /** A fetch's progress, by its id. */
  fun progress(id: String): String

  /** Cancels a fetch by its id. */
  fun cancel(id: String): Boolean

  fun transfer(requestJson: String): String

  fun lookup(requestJson: String): String
}
