package com.valsalia.gocore

/**
 * Socket introspection through libzrsock.so.
 *
 * [loaded] is false when the library could not be loaded.
 */
object SocketInfo {

    /**
     * The load is attempted once, at object initialisation; a failure is recorded here rather than
     * thrown.
     */
    val loaded: Boolean = try {
        System.loadLibrary("zrsock")
        true
    } catch (_: UnsatisfiedLinkError) {
        false
    }

    /** TCP round-trip time of the socket [fd], in microseconds. */
    @JvmStatic
    external fun tcpRttMicros(fd: Int): Int
}
