package com.valsalia.android.update

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.valsalia.android.App
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.tunnel.AutoConnect
import com.valsalia.android.tunnel.TunnelStatus
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.consent.DataDisclosure
import com.valsalia.android.ui.update.UpdateModel
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.logic.AndroidUpdateCheck
import java.net.InetAddress
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * The background half of the auto-update: the job the scheduler fires checks for a release, downloads what is offered and checks the downloaded APK.
 */
class UpdateJobService : JobService() {

    /** A scope this service owns; onDestroy cancels it. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The pass per running job id, so each run can be stopped by its own id. */
    private val runs = JobRuns()

    /**
     * The job owns its pass and hands the outcome back through [jobFinished]; `true` asks the scheduler to run the job again.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Log.i(TAG, "auto-update: job ${params.jobId} starts")
        val app = applicationContext as App
        val reads = reads(app)
        runs.startAsking(params.jobId, scope, {
            AutoUpdatePass.run(
                context = app,
                jobId = params.jobId,
                reads = reads,
                fetch = { UpdateFeed.fetch(CentralEndpoint.access(app), ApkDownload.client()) },
                download = { offer -> download(app, offer) },
                check = { apk, build -> withContext(Dispatchers.IO) { ApkCheck.check(app, apk, build) } },
            )
        }) { rerun ->
            if (rerun) Log.i(TAG, "auto-update: no unmetered network outside the VPN — the job asks to be run again")
            jobFinished(params, rerun)
        }
        // Returning true keeps the job alive after this method returns; the scheduler waits for
        // the jobFinished call made when the pass reports back.
        return true
    }

    /** Stops the pass of the job the platform is stopping; the job is not rescheduled from here. */
    override fun onStopJob(params: JobParameters): Boolean {
        // Only the pass started under this job id is stopped, so any other job's run keeps going.
        runs.stop(params.jobId)
        // False tells the scheduler not to reschedule the stopped job.
        return false
    }

    override fun onDestroy() {
        // Cancelling the scope stops every pass still running, since the service is going away.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /** The tag every line this family writes carries: `adb logcat -s ValsaLiaUI`. */
        private const val TAG = "ValsaLiaUI"

        /**
         * The download itself, over the unmetered network [DownloadNetwork] picks, through a client pinned to that network.
         */
        private suspend fun download(app: App, offer: AndroidUpdateCheck.Offer): ApkDownload.Result {
            // The network is picked again at download time because the one seen when the pass
            // checked for an unmetered path may since have gone.
            val picked = DownloadNetwork.pick(app)
            if (picked == null) {
                Log.i(TAG, "auto-update: the download found ${AutoUpdateVerdict.NoUnmeteredNetwork.word}")
                return ApkDownload.Result.Network
            }
            Log.i(TAG, "auto-update: the download goes on ${picked.transport.word}")
            val network = picked.network
            // Both sockets and DNS lookups are bound to the picked network, so the download does
            // not follow the device's default route.
            val client = clientOn(ApkDownload.client(), network.socketFactory) { host -> network.getAllByName(host).toList() }
            return try {
                DownloadWatch.held(DownloadNetwork.watch(app, network), { Log.i(TAG, it) }) {
                    ApkDownload.download(client, offer, UpdateModel.downloadDir(app.cacheDir)) { /* no surface off a screen */ }
                }
            } finally {
                // This client is single-use, so its pooled connections are evicted once the download is over.
                client.connectionPool.evictAll()
            }
        }

        /** A copy of [base] pinned to [socketFactory]'s network, resolving hosts through [resolve] and with a connection pool of its own. */
        internal fun clientOn(base: OkHttpClient, socketFactory: SocketFactory, resolve: (String) -> List<InetAddress>): OkHttpClient =
            base.newBuilder()
                .socketFactory(socketFactory)
                .dns(object : Dns {
                    // Lookups resolve through the picked network's own DNS rather than the system
                    // resolver.
                    override fun lookup(hostname: String) = resolve(hostname)
                })
                .connectionPool(ConnectionPool())
                .build()

        /**
         * The readings the auto-update pass takes from the platform and the stores, each read when the pass asks for it.
         */
        internal fun reads(app: App): AutoUpdateReads {
            val store = app.store
            return AutoUpdateReads(
                sdk = Build.VERSION.SDK_INT,
                disclosureAccepted = { ConsentStore.acceptedVersion(app) >= DataDisclosure.currentVersion },
                onScreen = { AppOnScreen.now },
                canInstall = { ApkInstaller.canInstall(app) },
                // The same pick the download makes, so only a network the download would use counts.
                unmeteredNetwork = { DownloadNetwork.pick(app) != null },
                busy = { ApkInstaller.busy() },
                tunnel = { TunnelStatus.read(app) },
                otherVpnUp = { otherVpnUp(app) },
                autoConnect = { store.autoConnect },
                signedIn = { store.isSignedIn },
                startChosen = { AutoConnect.chosenStart(store, HomeNodeStore.open(app)) != null },
                held = { AutoConnect.heldNow(TunnelStatus.read(app)) { store.autoConnectHeld } },
            )
        }

        /**
         * Whether another VPN carries the active network. A network that cannot be read, or no active network at all, counts as no other VPN.
         */
        internal fun otherVpnUp(context: Context): Boolean {
            // Any exception from the connectivity service is caught and treated as no other VPN,
            // so a failed read does not stop the pass.
            val capabilities = try {
                val manager = context.getSystemService(ConnectivityManager::class.java)!!
                // With no active network, let is skipped and the result is null.
                manager.activeNetwork?.let(manager::getNetworkCapabilities)
            } catch (err: Exception) {
                Log.i(TAG, "auto-update: the active network could not be read (${err.javaClass.simpleName}) — no other VPN taken")
                return false
            }
            if (capabilities == null) {
                Log.i(TAG, "auto-update: no active network to read — no other VPN taken")
                return false
            }
            // Only the active network's transports are checked; a VPN on some other network does
            // not count.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }
}
