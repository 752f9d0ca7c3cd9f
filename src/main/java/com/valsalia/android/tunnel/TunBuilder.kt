package com.valsalia.android.tunnel

/** The VpnService.Builder surface the tunnel drives. */
interface TunBuilder {
  /**
   * prefixLength is a CIDR length, for example 24 for a /24 network of 256 addresses.
   */
  fun addAddress(address: String, prefixLength: Int)
  fun addRoute(address: String, prefixLength: Int)
  fun excludeRoute(address: String, prefixLength: Int)
  fun addDnsServer(address: String)
  fun setSession(session: String)
  fun setMtu(mtu: Int)
  fun allowIPv6()
  fun addDisallowedApplication(packageName: String)

  /** Whether the network is metered. */
  fun setMetered(metered: Boolean)
}
