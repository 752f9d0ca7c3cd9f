/*
 * Stand-in for the VPN interface that Android's VpnService.Builder.establish() hands back, which
 * Robolectric can't make (README, "Stand-ins"): a shadow whose establish() gives a real file
 * descriptor, the read-write end of a named pipe, for the native stand-in's device to read the
 * packets from. A test writes packets into the pipe at [lastDevice]. Robolectric has no package
 * service for the builder to check an app name against, so every name passes.
 */
package com.valsalia.stubs.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class EstablishedTun {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val pipe = File(Files.createTempDirectory("tun").toFile(), "tun0")
        check(ProcessBuilder("mkfifo", pipe.path).start().waitFor() == 0) { "mkfifo failed" }
        lastDevice = pipe
        return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @Implementation
    protected fun verifyApp(packageName: String) {}

    companion object {
        /** The pipe behind the last interface established. */
        @Volatile var lastDevice: File? = null
    }
}
