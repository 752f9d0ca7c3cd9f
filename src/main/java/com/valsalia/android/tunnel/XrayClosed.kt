/*
 * Value pairing a connection count with a socket count.
 */
package com.valsalia.android.tunnel

data class XrayClosed(val connections: Int, val sockets: Int)
