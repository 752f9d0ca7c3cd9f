package com.valsalia.android.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.valsalia.android.tunnel.TunnelStatus
import java.util.concurrent.TimeUnit

/**
 * The system jobs of the auto-update: two daily periodic jobs and one job
 * that runs once, for when the app is away. A job does not poll: the system
 * runs it when its parameters are met.
 */
object UpdateJobs {

    private const val TAG = "ValsaLiaUI"

    /**
     * The three job IDs must stay distinct, because scheduling with an ID that is already pending
     * replaces that job.
     */
    const val DAILY_ID = 24147

    /**
     * The daily job for the VPN. Its request names no network (see
     * [dailyVpnInfo]).
     */
    const val DAILY_VPN_ID = 24149

    const val SOON_ID = 24148

    /**
     * 24 hours is 86,400,000 ms, the period of both daily jobs.
     */
    private val DAILY_MS = TimeUnit.HOURS.toMillis(24)

    /**
     * With a 6-hour flex, the system may run a daily job anywhere in the last 6 of each 24 hours,
     * once its other conditions hold.
     */
    private val FLEX_MS = TimeUnit.HOURS.toMillis(6)

    /** Log line of a job that found no unmetered network outside the VPN and asks to be run again. */
    const val RUN_AGAIN = "auto-update: no unmetered network outside the VPN — the job asks to be run again"

    /** Log line of a run that does nothing because the VPN is down. */
    const val VPN_DOWN = "auto-update: nothing done — the VPN is down; job $DAILY_ID does this"

    /**
     * Puts both daily jobs down. Below Android 12 nothing is put down.
     * Returns whether both stand.
     */
    fun ensureDaily(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val scheduler = try {
            context.getSystemService(JobScheduler::class.java)
        } catch (e: Exception) {
            Log.i(TAG, "auto-update: the daily jobs could not be set (${e.javaClass.simpleName})")
            return false
        }
        // Both results are computed before they are combined, so a failure of the first job does
        // not skip setting the second.
        val dailyKept = keepDaily(scheduler!!, DAILY_ID, "daily job") { dailyInfo(context) }
        val vpnKept = keepDaily(scheduler, DAILY_VPN_ID, "daily job for the VPN") { dailyVpnInfo(context) }
        return dailyKept && vpnKept
    }

    /**
     * Put the daily one down — but not again if it stands with these
     * parameters.
     */
    private fun keepDaily(
        scheduler: JobScheduler,
        id: Int,
        what: String,
        build: () -> JobInfo,
    ): Boolean = try {
        // The job is built inside the try, so an error in building it is logged and returns false
        // like any other failure.
        val wanted = build()
        val standing = scheduler.getPendingJob(id)
        // A null result means the job was never set, was cancelled, or already ran (for the job
        // that runs once).
        if (standing == null) {
            set(scheduler, wanted, what)
        } else if (JobShape.of(standing) == JobShape.of(wanted)) {
            true
        } else {
            Log.i(TAG, "auto-update: the $what stood with other parameters — set again")
            set(scheduler, wanted, what)
        }
    } catch (e: Exception) {
        Log.i(TAG, "auto-update: the $what could not be set (${e.javaClass.simpleName})")
        false
    }

    /**
     * Whether a run asks to be run again: only when it was skipped or held
     * back for want of an unmetered network.
     */
    fun wantsReschedule(outcome: AutoUpdateOutcome?): Boolean =
        when (outcome) {
            is AutoUpdateOutcome.Skipped -> outcome.verdict == AutoUpdateVerdict.NoUnmeteredNetwork
            is AutoUpdateOutcome.HeldBack -> outcome.verdict == AutoUpdateVerdict.NoUnmeteredNetwork
            else -> false
        }

    /**
     * The job that runs once, for when the app is away. It names an
     * unmetered network only when the VPN is down at the asking time (see
     * [soonNamesNetwork]).
     */
    fun soon(context: Context, tunnelUp: () -> Boolean = { AutoUpdateRule.tunnelUp(TunnelStatus.read(context)) }): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return try {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // The tunnel state is read now, when the job is asked for, not when it runs. A later
            // change of state leaves the request as set until the next call.
            val wanted = soonInfo(context, tunnelUp())
            val standing = scheduler!!.getPendingJob(SOON_ID)
            if (standing == null) {
                set(scheduler, wanted, "job for when the app is away")
            } else if (JobShape.of(standing) == JobShape.of(wanted)) {
                true
            } else {
                Log.i(TAG, "auto-update: the job for when the app is away stood with other parameters — set again")
                set(scheduler, wanted, "job for when the app is away")
            }
        } catch (e: Exception) {
            Log.i(TAG, "auto-update: the job for when the app is away could not be set (${e.javaClass.simpleName})")
            false
        }
    }

    /** Whether the system took it. */
    private fun set(scheduler: JobScheduler, job: JobInfo, what: String): Boolean {
        // Any result other than RESULT_SUCCESS counts as refused.
        val taken = scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
        if (!taken) Log.i(TAG, "auto-update: the $what was refused by the system")
        return taken
    }

    /**
     * The daily one: an unmetered network, battery not low and the device
     * idle, persisted across reboots.
     */
    internal fun dailyInfo(context: Context): JobInfo =
        JobInfo.Builder(DAILY_ID, service(context))
            .setPeriodic(DAILY_MS, FLEX_MS)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setRequiresDeviceIdle(true)
            .setPersisted(true)
            .build()

    /**
     * The daily one for the VPN: like [dailyInfo], but its request names no
     * network.
     */
    internal fun dailyVpnInfo(context: Context): JobInfo =
        JobInfo.Builder(DAILY_VPN_ID, service(context))
            .setPeriodic(DAILY_MS, FLEX_MS)
            .setRequiresBatteryNotLow(true)
            .setRequiresDeviceIdle(true)
            .setPersisted(true)
            .build()

    /**
     * The job that runs once. It names an unmetered network only when
     * [soonNamesNetwork] says so, and is not persisted.
     */
    internal fun soonInfo(context: Context, tunnelUp: Boolean): JobInfo {
        val builder = JobInfo.Builder(SOON_ID, service(context))
        if (soonNamesNetwork(tunnelUp)) builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        // Not persisted, so this job does not survive a reboot, unlike the daily ones.
        return builder
            .setRequiresBatteryNotLow(true)
            .setRequiresDeviceIdle(true)
            .setPersisted(false)
            .build()
    }

    /**
     * All three jobs run in one service, which tells them apart by job ID, as [holdsBack] does.
     */
    private fun service(context: Context): ComponentName = ComponentName(context, UpdateJobService::class.java)

    /** Whether a run of this job does nothing: the daily job for the VPN while the tunnel is down. */
    fun holdsBack(jobId: Int, tunnelUp: Boolean): Boolean =
        jobId == DAILY_VPN_ID && !tunnelUp

    /**
     * For example, with tunnelUp true the job that runs once has no network constraint; with
     * tunnelUp false it needs an unmetered network.
     */
    fun soonNamesNetwork(tunnelUp: Boolean): Boolean = !tunnelUp

    /**
     * The parameters a job is compared by, to tell whether a standing job
     * has to be set again. The requested network is compared by its
     * capabilities. The run time is left out.
     */
    data class JobShape(
        val service: String,
        val periodic: Boolean,
        val intervalMs: Long,
        val flexMs: Long,
        val deviceIdle: Boolean,
        val network: Boolean,
        val internet: Boolean,
        val unmetered: Boolean,
        val validated: Boolean,
        val batteryNotLow: Boolean,
        val persisted: Boolean,
    ) {
        companion object {
            fun of(job: JobInfo): JobShape {
                // A job that requires no network has no request, so all three capability flags
                // come out false.
                val network = job.requiredNetwork
                return JobShape(
                    service = job.service.className,
                    periodic = job.isPeriodic,
                    intervalMs = job.intervalMillis,
                    flexMs = job.flexMillis,
                    deviceIdle = job.isRequireDeviceIdle,
                    network = network != null,
                    internet = network?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
                    unmetered = network?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true,
                    validated = network?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
                    batteryNotLow = job.isRequireBatteryNotLow,
                    persisted = job.isPersisted,
                )
            }
        }
    }
}
