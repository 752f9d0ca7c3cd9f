/*
 * Runs the scheduled watch: if no :tunnel process turns up, either from the tunnel's status or
 * from proc, it binds the tunnel's service with BIND_AUTO_CREATE so the service is created again.
 * It holds that binding for HOLD_MS on the main looper, then unbinds and finishes the job. The
 * held field is the state shared by onStartJob, the delayed letGo and onStopJob.
 */
package com.valsalia.android.tunnel

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.valsalia.android.journal.Journal

class TunnelWatchJob : JobService() {

    private companion object {
        const val TAG = "ValsaLiaWatch"
    }

    private val main = Handler(Looper.getMainLooper())
    private var held: ServiceConnection? = null

    /**
     * Returning false ends the job at once, while true keeps it running until letGo calls
     * jobFinished.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        if (TunnelStatus.tunnelPids(this).isNotEmpty() ||
            TunnelStatus.tunnelPidsFromProc(this).isNotEmpty()) {
            Journal.say(TAG, "the watch: :tunnel lives — nothing to do")
            return false
        }

        val bound = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Hold the binding a while so the service can bring its record back, then let go.
                main.postDelayed({ letGo(params) }, TunnelWatch.HOLD_MS)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val asking = try {
            bindService(
                Intent(this, ValsaLiaVpnService::class.java)
                    .setAction("com.valsalia.android.tunnel.BIND_STATE"),
                bound,
                BIND_AUTO_CREATE
            )
        } catch (e: Exception) {
            Log.w(TAG, "the watch: :tunnel could not be bound (${e.javaClass.simpleName})")
            false
        }
        if (!asking) {
            // A refused bind must still be released.
            runCatching { unbindService(bound) }
            Journal.say(TAG, "the watch: :tunnel is gone and could not be bound")
            return false
        }

        held = bound
        Journal.say(TAG, "the watch: :tunnel is gone — bound, so its record is brought back")
        return true
    }

    /**
     * Returning false asks the scheduler not to run this job again after the stop.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        release()
        return false
    }

    private fun letGo(params: JobParameters) {
        release()
        jobFinished(params, false)
    }

    /**
     * Clearing held before unbinding makes any later call do nothing, whichever of letGo or
     * onStopJob runs second.
     */
    private fun release() {
        held?.let { held = null; runCatching { unbindService(it) } }
    }
}
