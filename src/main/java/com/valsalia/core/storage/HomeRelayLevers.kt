package com.valsalia.core.storage

/**
 * The tunable home-relay policy.
 */
interface HomeRelayLevers {
    /** Whether only the home relay is used. */
    val homeRelayOnly: Boolean

    /** The alternate home-relay ports for debugging. */
    val homeRelayDebugAltPorts: List<Int>
}
