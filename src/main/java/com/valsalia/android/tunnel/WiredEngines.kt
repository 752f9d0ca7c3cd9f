/*
 * Holds GoEngines together with an AwgNetworkWatch over network type N.
 */
package com.valsalia.android.tunnel

class WiredEngines<N : Any>(
    val engines: GoEngines,
    val watch: AwgNetworkWatch<N>,
)
