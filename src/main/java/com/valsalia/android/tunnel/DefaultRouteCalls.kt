package com.valsalia.android.tunnel

/**
 * The default network as a stream: [register] reports each change of the default route, or null
 * when it is lost. Closing the returned handle unregisters.
 */
fun interface DefaultRouteCalls {
    fun register(onRoute: (DefaultRoute?) -> Unit): AutoCloseable
}
