package com.valsalia.android.tunnel

import com.valsalia.core.logic.RoutePolicy

/**
 * What a measured session was: its number, the engine and road it ran with,
 * the routes it installed and the policy it judged by.
 */
class MeasureSession(
    val number: Long,
    val engine: String,
    val road: String?,
    val routes: SessionRoutes?,
    val policy: RoutePolicy?,
    val handle: Int? = null,
) {
    // The policy is shown by its snapshot.
    override fun toString(): String =
        "MeasureSession(number=$number, engine=$engine, road=$road, handle=$handle, " +
            "routes=$routes, policy=${policy?.snapshot})"
}
