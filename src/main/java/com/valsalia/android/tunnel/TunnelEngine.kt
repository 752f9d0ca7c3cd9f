package com.valsalia.android.tunnel

import com.valsalia.core.logic.RoutePolicy

/**
 * What the service needs of the engine.
 */
interface TunnelEngine {

  fun start(engine: TunnelPlan.Engine, fd: TunnelFd): String?

  fun establish(plan: TunnelPlan): TunnelFd

  fun protect()

  fun unprotect()

  fun stop(): String?

  /** The engine's totals; paused by default. */
  fun totals(): EngineTotals? = EngineTotals.Paused

  /** The renewed local port, or null where there is none. */
  fun renewLocalPort(): String? = null

  /** Adopts a home node; an engine that carries none answers [NO_HOME_ENGINE]'s text. */
  fun adoptHome(handle: Int, policy: RoutePolicy? = null, routes: SessionRoutes? = null): String? =
    "this engine carries no home node"

  companion object {
    const val DOOR_REFUSED = "the API Gateway door did not open"

    /**
     * The default adoptHome returns this same text as a literal. Keep the two equal so callers can
     * compare against this constant.
     */
    const val NO_HOME_ENGINE = "this engine carries no home node"
  }
}
