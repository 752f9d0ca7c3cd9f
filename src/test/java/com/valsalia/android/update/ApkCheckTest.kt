package com.valsalia.android.update

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApkCheckTest {
    private val context = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(context.packageManager)

    private fun signedBy(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    /** A file the package manager reads as an archive of [packageName] at [build], signed by [signer]. */
    private fun apk(name: String, packageName: String, build: Long, signer: Signature): File {
        val file = File(context.cacheDir, name).apply { writeBytes(byteArrayOf(0x50, 0x4b)) }
        packages.setPackageArchiveInfo(file.path, PackageInfo().also {
            it.packageName = packageName
            it.longVersionCode = build
            it.signingInfo = signedBy(signer)
        })
        return file
    }

    @Test
    fun apkCheckRefusesAnApkWhosePackageBuildOrSignerDiffer() {
        val ours = Signature("0a0b0c")
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy(ours)
        val name = context.packageName
        assertEquals(ApkCheck.Verdict.Ok, ApkCheck.check(context, apk("ok.apk", name, 27, ours), 27))
        assertEquals(ApkCheck.Verdict.OtherPackage, ApkCheck.check(context, apk("p.apk", "org.example.other", 27, ours), 27))
        assertEquals(ApkCheck.Verdict.OtherBuild, ApkCheck.check(context, apk("b.apk", name, 28, ours), 27))
        assertEquals(ApkCheck.Verdict.OtherSigner, ApkCheck.check(context, apk("s.apk", name, 27, Signature("0d0e0f")), 27))
        val junk = File(context.cacheDir, "junk.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals(ApkCheck.Verdict.Unreadable, ApkCheck.check(context, junk, 27))
    }
}
