/*
 * Bundles two on-demand readers: one for the routing mode, one for its split list.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutes

class RoutingReads(
    val mode: () -> RussianRouting,
    val list: () -> SplitRoutes,
)
