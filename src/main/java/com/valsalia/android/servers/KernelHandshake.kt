package com.valsalia.android.servers

import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.valsalia.gocore.SocketInfo
import java.net.Socket
import kotlin.math.max

/**
 * The kernel's own account of what a TCP handshake cost: the round trip it keeps for the
 * connection, read through `getsockopt(TCP_INFO)` in libzrsock on a duplicate of the socket's
 * descriptor. Whenever the kernel will not say, the answer is null and the caller's stopwatch
 * stands.
 *
 * Below Android 10 the socket's descriptor is not duplicated, so no reading is attempted there.
 */
object KernelHandshake {

    private const val TAG = "ValsaLiaPings"

    /**
     * This errno is reported whenever no descriptor can be had for the socket.
     */
    private const val EBADF = 9

    /**
     * This errno is reported when the library, or its native method, is absent.
     */
    private const val ENOSYS = 38

    /** The first SDK level on which the descriptor is duplicated. */
    const val FIRST_SDK = 29

    /** The negated errno of the last refusal; 0 while there was none. */
    @Volatile
    var lastRefusal: Int = 0
        private set

    /**
     * This is set once and never reset. Only the first refusal is logged, while lastRefusal keeps
     * the latest.
     */
    @Volatile
    private var refusalLogged = false

    /** The handshake's round trip in whole milliseconds, at least 1; null when the kernel will not say. */
    fun ms(socket: Socket, sdkInt: Int = Build.VERSION.SDK_INT, descriptor: (Socket) -> ParcelFileDescriptor? = ParcelFileDescriptor::fromSocket): Int? =
        micros(socket, sdkInt, descriptor)?.let { kept -> max(1, ((kept + 500L) / 1000L).toInt()) }

    /** The handshake's round trip in microseconds; null when the kernel will not say. */
    fun micros(socket: Socket, sdkInt: Int = Build.VERSION.SDK_INT, descriptor: (Socket) -> ParcelFileDescriptor? = ParcelFileDescriptor::fromSocket): Int? {
        // Below the floor, lastRefusal is left as it was, because this is not a refusal.
        if (sdkInt < FIRST_SDK) return uncredited()
        // The library is checked first, so no descriptor is duplicated when it could not be used.
        if (!SocketInfo.loaded) return refused(-ENOSYS, "libzrsock.so did not load")
        // The descriptor is a duplicate that this method owns and must close.
        val pfd = try {
            descriptor(socket)
        } catch (e: Exception) {
            return refused(-EBADF, "no descriptor for the socket (${e.javaClass.simpleName})")
        } ?: return refused(-EBADF, "no descriptor for the socket")
        // Every return from here on, including the refusals, passes through the close below.
        try {
            val kept = try {
                SocketInfo.tcpRttMicros(pfd.fd)
            } catch (e: UnsatisfiedLinkError) {
                // The library loaded but lacks the native method.
                return refused(-ENOSYS, "libzrsock.so has no tcpRttMicros")
            }
            // For example, kept = -22 stores lastRefusal = -22 and logs "errno 22".
            return when {
                // A negative value is the kernel's refusal, carrying the errno.
                kept < 0 -> refused(kept, "getsockopt(TCP_INFO) refused")
                // Zero is a field the kernel has not filled in.
                kept == 0 -> null
                else -> kept
            }
        } finally {
            // Only the duplicate closes; the socket itself stays open.
            try {
                // A close failure is swallowed, so that it never replaces the reading being
                // returned.
                pfd.close()
            } catch (e: Exception) {
            }
        }
    }

    @Volatile
    private var belowQLogged = false

    /** One line per process, the first time a device below the floor asks. */
    private fun uncredited(): Int? {
        if (!belowQLogged) {
            belowQLogged = true
            Log.i(TAG, "pings: below Android 10 the socket's descriptor cannot be duplicated safely; the stopwatch stands")
        }
        return null
    }

    /** Records the refusal, with one line per process the first time the kernel will not say. */
    private fun refused(errno: Int, why: String): Int? {
        // This is recorded on every refusal, not just the first, so it holds the latest cause.
        lastRefusal = errno
        if (!refusalLogged) {
            refusalLogged = true
            Log.w(TAG, "pings: the kernel will not say the handshake's round trip — $why (errno ${-errno}); the stopwatch stands")
        }
        return null
    }

}
