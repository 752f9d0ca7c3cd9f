package com.valsalia.android.update

import android.content.Context
import android.util.Log
import com.valsalia.android.BuildConfig
import com.valsalia.core.logic.AndroidRelease
import com.valsalia.core.logic.AndroidUpdateCheck
import java.io.File

/**
 * One run of an update job: the VPN's daily job does nothing while the tunnel is down (the
 * other daily job covers that), every other run is an [AutoUpdate] over the rule, the feed, the
 * download, the check and the quiet installer.
 */
internal object AutoUpdatePass {
    private const val TAG = "ValsaLiaUI"

    suspend fun run(
        context: Context,
        jobId: Int,
        reads: AutoUpdateReads,
        fetch: suspend () -> AndroidRelease?,
        download: suspend (AndroidUpdateCheck.Offer) -> ApkDownload.Result,
        check: suspend (File, Long) -> ApkCheck.Verdict,
    ): AutoUpdateOutcome {
        if (UpdateJobs.holdsBack(jobId, AutoUpdateRule.tunnelUp(reads.tunnel()))) {
            Log.i(TAG, UpdateJobs.VPN_DOWN)
            return AutoUpdateOutcome.NothingNew
        }
        return AutoUpdate(
            conditions = { handingOver -> AutoUpdateRule.conditions(reads, handingOver) },
            fetch = fetch,
            running = BuildConfig.VERSION_CODE.toLong(),
            allowCleartext = BuildConfig.DEBUG,
            download = download,
            check = check,
            install = { apk, lastLook -> ApkInstaller.installQuiet(context, apk, lastLook) },
            events = InstallEvents.results,
            log = { Log.i(TAG, it) },
        ).run()
    }
}
