package com.valsalia.android.tunnel

/**
 * The fd an engine runs on.
 */
interface TunnelFd {

  fun close()

  /**
   * The raw integer descriptor that engines are started on.
   */
  val fd: Int
}
