/*
 * Stand-in for three parts of Android's package manager that Robolectric leaves out (README, "Stand-ins"). The app
 * as installed is signed: Robolectric's record of it carries no signer, and [InstalledApp.signed] gives it the
 * certificate of the release key that stubs/central/release.sh makes and signs Central's release with
 * (target/tls/release.pem). An APK's signed contents are read with pread: Android maps them into its own libcore
 * DirectByteBuffer, which this JVM's java.nio doesn't have, and reads them with pread for a file on IncFS, so
 * [ApkReads] answers IncrementalManager that each descriptor is one to read that way (Robolectric's ShadowLinux does
 * pread). And an APK's signers are the ones its signature names: Robolectric's SigningInfo answers only what a test
 * set, so [ApkSigners] answers the parser's signing details where nothing was set.
 */
package com.valsalia.stubs.host

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.io.FileDescriptor
import java.security.cert.CertificateFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo

object InstalledApp {
    /** Gives [app]'s installed package the release key's certificate as its signer. */
    fun signed(app: Application) {
        val cert = File("target/tls/release.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.encoded))) }
    }
}

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ApkReads {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}

@Implements(SigningInfo::class)
class ApkSigners : ShadowSigningInfo() {
    @RealObject private lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: real.signingDetails?.signatures
}
