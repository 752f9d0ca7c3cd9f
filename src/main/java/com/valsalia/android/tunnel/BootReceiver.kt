package com.valsalia.android.tunnel

import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.valsalia.android.App
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.surfaces.SessionSurfaces
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.consent.DataDisclosure
import com.valsalia.android.ui.update.UpdateModel
import com.valsalia.android.update.ApkDownload

/**
 * Handles the phone finishing its boot and the app coming back after an update.
 * On either, auto-connect may restart the tunnel; after an update the session
 * surfaces are also reloaded and the update's leftover download files deleted.
 *
 * The decisions live apart from the Android wiring (see [onBroadcast] and
 * [onBoot]) so they can be run with plain callbacks.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only boot-completed and own-update broadcasts are handled; any other action returns
        // before goAsync, so there is nothing to finish.
        val moment = BootStart.momentOf(intent.action) ?: return
        val app = context.applicationContext as? App
        // When the application object is not an App, a fresh DeviceStore is opened so the decision
        // can still be made.
        val store = app?.store ?: DeviceStore(context.applicationContext)
        // Only an update hands work to another thread, so only then is the
        // broadcast kept open.
        val pending = if (moment == BootStart.Moment.Update) goAsync() else null
        // Set once the pending result has been handed to the deletion thread,
        // which then finishes it itself.
        var finished = false
        try {
            onBroadcast(
                moment = moment,
                store = store,
                forceStopped = { wasForceStopped(context.applicationContext) },
                reload = { SessionSurfaces.reload(context.applicationContext) },
                dropDownload = {
                    finished = true
                    deleteOffMain(pending) {
                        // Only the deletion moves off the main thread; the reload and the connect
                        // decision still run here before onReceive returns.
                        ApkDownload.dropLeftovers(UpdateModel.downloadDir(context.applicationContext.cacheDir))
                    }
                },
                disclosureAccepted = {
                    ConsentStore.acceptedVersion(context.applicationContext) >= DataDisclosure.currentVersion
                },
                start = { server ->
                    TunnelCommands.connect(
                        context = context.applicationContext,
                        serverID = server,
                        fromBoot = true,
                    )
                },
                homeStore = HomeNodeStore.open(context.applicationContext.filesDir),
                startHome = { id ->
                    TunnelCommands.connectHome(
                        context = context.applicationContext,
                        nodeID = id,
                        fromBoot = true,
                    )
                },
                startWalk = { countryCode ->
                    TunnelCommands.connectWalk(
                        context = context.applicationContext,
                        country = countryCode,
                        fromBoot = true,
                    )
                },
                tunnelState = { TunnelStatus.read(context.applicationContext) },
            )
        } catch (e: Exception) {
            // Any failure in deciding or starting is only logged, and the finally block still
            // closes the broadcast.
            Log.w(TAG, "${moment.word}: the connect could not be started (${e.javaClass.name})")
        } finally {
            // goAsync must be closed on all paths, unless the deletion thread
            // has already taken it over.
            if (!finished) {
                // On a boot pending is null, so this does nothing.
                pending?.finish()
            }
        }
    }

    companion object {
        private const val TAG = "ValsaLiaTunnel"

        // How many recent process starts are read from the history.
        private const val RECORDS = 8

        // The tunnel state assumed when none is supplied: disconnected.
        val NO_END: () -> TunnelState = { TunnelState.Disconnected() }

        // Stands in for the force-stop check after an update.
        private val NOT_A_STOP: () -> Boolean = { false }

        /**
         * Decides and starts a connect if so, logging the outcome.
         *
         * Order: the auto-connect setting and the force-stop check first, then
         * the kept start chosen once (only when signed in), then the decision
         * from truth values.
         */
        internal fun onBoot(
            store: DeviceStore,
            forceStopped: () -> Boolean,
            disclosureAccepted: () -> Boolean,
            start: (Long) -> Unit,
            moment: BootStart.Moment = BootStart.Moment.Boot,
            homeStore: HomeNodeStore? = null,
            startHome: (String) -> Unit = {},
            startWalk: (String?) -> Unit = {},
            tunnelState: () -> TunnelState = NO_END,
        ): AutoConnect.Verdict {
            // The setting is read once, and that one value gates the force-stop check, the sign-in
            // check and the decision.
            val boot = store.autoConnect
            // A start that follows a force-stop is not a boot; nothing is started.
            if (boot && forceStopped()) {
                Log.i(TAG, "${moment.word}: connect automatically — " +
                    "nothing to do: ${AutoConnect.Verdict.NotABoot.word}")
                // Returning here means sign-in, the disclosure and the tunnel state are never
                // read.
                return AutoConnect.Verdict.NotABoot
            }
            // With auto-connect off, signedIn stays false, so neither the kept start nor the held
            // state is looked up.
            val signedIn = boot && store.isSignedIn
            // What to start, chosen from what is kept.
            val next: AutoConnect.Start? =
                if (signedIn) AutoConnect.chosenStart(store, homeStore) else null
            // The disclosure is read on every path that reaches here, even with auto-connect off.
            val disclosed = disclosureAccepted()
            // Whether a session is already held, so it is not started again.
            val alreadyRunning = signedIn && AutoConnect.heldNow(tunnelState()) { store.autoConnectHeld }
            // A boot runs with no tunnel up and no revocation recorded, so both are passed as
            // false.
            val verdict = AutoConnect.decide(
                enabled = boot,
                signedIn = signedIn,
                disclosureAccepted = disclosed,
                knownRevoke = false,
                held = alreadyRunning,
                serverChosen = next != null,
                tunnelLive = false,
            ) { true }
            // next is checked again so the when below can use it without null; without a start
            // nothing connects, whatever the verdict says.
            if (verdict.connects && next != null) {
                when (next) {
                    is AutoConnect.Start.Home -> {
                        Log.i(TAG, "${moment.word}: connect automatically — ${verdict.word} (home=${next.id})")
                        startHome(next.id)
                    }
                    is AutoConnect.Start.Walk -> {
                        Log.i(TAG, "${moment.word}: connect automatically — the last request: ${next.word}")
                        startWalk(next.country)
                    }
                    is AutoConnect.Start.Node -> {
                        Log.i(TAG, "${moment.word}: connect automatically — ${verdict.word} (server=${next.server.id})")
                        start(next.server.id)
                    }
                }
            } else {
                Log.i(TAG, "${moment.word}: connect automatically — nothing to do: ${verdict.word}")
            }
            return verdict
        }

        /**
         * The delivery, separated from Android: after an update the surfaces
         * are reloaded and the download's leftovers dropped, then [onBoot]
         * decides about connecting.
         */
        internal fun onBroadcast(
            moment: BootStart.Moment,
            store: DeviceStore,
            forceStopped: () -> Boolean,
            reload: () -> Unit,
            dropDownload: () -> Unit,
            disclosureAccepted: () -> Boolean,
            start: (Long) -> Unit,
            homeStore: HomeNodeStore? = null,
            startHome: (String) -> Unit = {},
            startWalk: (String?) -> Unit = {},
            tunnelState: () -> TunnelState,
        ): AutoConnect.Verdict {
            val afterUpdate = moment == BootStart.Moment.Update
            if (afterUpdate) {
                // The reload and the hand-off of the deletion both happen before the connect
                // decision; dropDownload only starts a thread and returns.
                reload()
                dropDownload()
            }
            return onBoot(
                store = store,
                // After an update the force-stop check is not asked at all.
                forceStopped = if (afterUpdate) NOT_A_STOP else forceStopped,
                disclosureAccepted = disclosureAccepted,
                start = start,
                moment = moment,
                homeStore = homeStore,
                startHome = startHome,
                startWalk = startWalk,
                tunnelState = tunnelState,
            )
        }

        /**
         * Runs [work] on its own thread and finishes [pending] once it is done,
         * so the deletion does not run on the main thread.
         */
        internal fun deleteOffMain(pending: PendingResult?, work: () -> Unit) {
            Thread({
                try {
                    work()
                } catch (e: RuntimeException) {
                    // A failed deletion is only logged; it must not crash the
                    // process from this thread.
                    Log.w(TAG, "after an update: the download's files could not be deleted " +
                        "(${e.javaClass.name})")
                } finally {
                    // The result is finished whether work succeeded or threw, because the receiver
                    // skipped its own finish once it handed this result over.
                    pending?.finish()
                }
            }, "zr-update-leftovers").start()
        }

        /**
         * Whether the current process was started after a force-stop, read from
         * the process start history.
         */
        internal fun wasForceStopped(context: Context): Boolean {
            // The start history exists from Android 15 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Below Android 15 a start is never counted as force-stopped.
                return false
            }
            return try {
                val am = context.getSystemService(ActivityManager::class.java)
                // A missing ActivityManager gives an empty history, which counts as not
                // force-stopped.
                val recent = am?.getHistoricalProcessStartReasons(RECORDS) ?: emptyList()
                // Only records carrying this process's own name count; starts of the app's other
                // processes are ignored.
                BootStart.forceStoppedIn(
                    recent.map {
                        BootStart.Record(it.processName, it.wasForceStopped())
                    },
                    Application.getProcessName(),
                )
            } catch (e: Exception) {
                // When the history cannot be read, the start counts as a boot.
                Log.w(TAG, "boot: whether the app was force-stopped cannot be told " +
                    "(${e.javaClass.name}); taken as a boot")
                false
            }
        }
    }
}
