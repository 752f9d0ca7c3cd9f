package com.valsalia.android.tunnel

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Arms and disarms the job that checks whether the :tunnel process still lives.
 */
object TunnelWatch {

    private const val TAG = "ValsaLiaWatch"

    /**
     * The same id is used for arming and disarming. Arming again replaces a pending job with this
     * id rather than adding a second one.
     */
    const val JOB_ID = 0x5E60

    /** How long after arming the job may run at the earliest. */
    const val LATENCY_MS = 60_000L

    /** How long the job holds its binding to the tunnel's service before letting go. */
    const val HOLD_MS = 5_000L

    const val REARM_MS = 30_000L

    fun info(context: Context): JobInfo = JobInfo.Builder(
        JOB_ID,
        ComponentName(context, TunnelWatchJob::class.java),
    )
        .setMinimumLatency(LATENCY_MS)
        .build()

    /**
     * Returns false when there is no JobScheduler, when it refuses the job, or when it throws.
     */
    fun arm(context: Context): Boolean = try {
        context.getSystemService(JobScheduler::class.java)?.schedule(info(context)) ==
            JobScheduler.RESULT_SUCCESS
    } catch (e: Exception) {
        Log.w(TAG, "the watch could not be scheduled (${e.javaClass.simpleName})")
        false
    }

    fun disarm(context: Context) {
        try {
            context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        } catch (e: Exception) {
            Log.w(TAG, "the watch could not be cancelled (${e.javaClass.simpleName})")
        }
    }
}
