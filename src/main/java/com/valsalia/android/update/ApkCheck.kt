package com.valsalia.android.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * The look at a downloaded APK before anything hands it to the installer: it must be this app,
 * the build the offer named, and signed by the installed app's signer.
 */
object ApkCheck {
    /** [Ok], or the first way the file is not this release. */
    enum class Verdict { Ok, Unreadable, OtherPackage, OtherBuild, OtherSigner }

    @Suppress("DEPRECATION")
    private val SIGNERS =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    /** Checks [apk] against this app and [expectBuild], the build the offer named. */
    fun check(ctx: Context, apk: File, expectBuild: Long): Verdict {
        val pm = ctx.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, SIGNERS) ?: return Verdict.Unreadable
        if (archive.packageName != ctx.packageName) return Verdict.OtherPackage
        if (PackageInfoCompat.getLongVersionCode(archive) != expectBuild) return Verdict.OtherBuild
        val theirs = signers(archive)
        // No signer at all is no match, even against an installed app that reads as unsigned.
        if (theirs.isEmpty() || theirs != signers(pm.getPackageInfo(ctx.packageName, SIGNERS))) return Verdict.OtherSigner
        return Verdict.Ok
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners.orEmpty().toSet()
        else info.signatures.orEmpty().toSet()
}
