/*
 * Stand-in for two file system calls of Android's libcore that Robolectric leaves out (README,
 * "Stand-ins"): rename, which Robolectric's Linux does not do, done here as one atomic move, and
 * the opening of a directory, which the state file does to sync its entry (the sync itself stays
 * Robolectric's no-op). Robolectric's own ShadowLinux does the rest.
 */
package com.valsalia.stubs.host

import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class FileCalls : ShadowLinux() {
    @Implementation
    protected fun rename(oldPath: String, newPath: String) {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
