package com.valsalia.android.surfaces

import android.app.PendingIntent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.graphics.drawable.Icon
import com.valsalia.android.store.HoldQueue
import com.valsalia.android.tunnel.AutoConnect
import com.valsalia.android.tunnel.TileFailNotice
import com.valsalia.android.tunnel.TileStartWatch
import com.valsalia.android.tunnel.TileStop
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelStateClient
import com.valsalia.android.tunnel.TunnelStatus
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.tunnel.ValsaLiaVpnService
import com.valsalia.android.ui.settings.VpnModel

/**
 * The Quick Settings tile: it shows the session ([tileLook]) and, on a tap, does what [decideTile]
 * decides over [TileRoad]: connects the chosen start, disconnects, or opens the app.
 */
class SessionTileService : TileService() {
    private var client: TunnelStateClient? = null
    private val watch = TileStartWatch()
    // The tile's stop is one by hand: auto-connect goes off on the store's queue, then the tunnel stops.
    private val stop = TileStop(post = { ms, action -> Handler(Looper.getMainLooper()).postDelayed(action, ms) }, work = { HoldQueue.execute(it) })

    override fun onStartListening() {
        draw(TunnelStatus.read(this))
        client = TunnelStateClient(this) { state -> draw(state); heard(state) }.also { it.open() }
    }

    override fun onStopListening() {
        client?.close()
        client = null
    }

    override fun onClick() {
        val road = TileRoad.of(applicationContext)
        val state = TunnelStatus.read(this)
        val reading = SessionReader.read(this, state)
        val start = AutoConnect.chosenStart(road.store, road.homeStore)
        val veto = road.veto()
        val rule = AutoConnect.decide(
            enabled = true,
            signedIn = road.store.isSignedIn,
            disclosureAccepted = road.disclosureAccepted(),
            knownRevoke = veto == AppVeto.Word.KnownRevoke,
            held = veto == AppVeto.Word.Busy,
            serverChosen = start != null,
            tunnelLive = reading.up,
            vpnConsent = road.vpnConsent,
        )
        when (decideTile(reading, state, rule)) {
            TileDecision.Connect -> {
                road.letHoldGo(road.store)
                if (start == null) return
                // A connect tapped while the tile's stop still waits for its switch-off goes after that stop.
                val go = {
                    when (start) {
                        is AutoConnect.Start.Node -> road.connect(start.server.id)
                        is AutoConnect.Start.Home -> road.connectHome(start.id)
                        is AutoConnect.Start.Walk -> road.connectWalk(start.country)
                    }
                    watch.arm(SystemClock.elapsedRealtime(), targetOf(start))
                }
                if (!stop.defer(go)) go()
            }
            TileDecision.Disconnect -> stop.begin(switchOff = { VpnModel.switchOffByHand(road.store) }, stop = road.disconnect)
            TileDecision.Refresh -> draw(state)
            TileDecision.OpenApp -> openApp()
        }
    }

    private fun targetOf(start: AutoConnect.Start): TunnelTarget? = when (start) {
        is AutoConnect.Start.Node -> TunnelTarget.Fleet(start.server.id)
        is AutoConnect.Start.Home -> TunnelTarget.Home(start.id)
        is AutoConnect.Start.Walk -> null
    }

    // A failed connect the tile started opens the app while the tile still listens, else it is a notice.
    private fun heard(state: TunnelState) {
        when (watch.onState(state, SystemClock.elapsedRealtime())) {
            TileAfter.OpenApp -> openApp()
            TileAfter.Notice -> TileFailNotice.post(this, ValsaLiaVpnService.CHANNEL_STATUS)
            TileAfter.Nothing -> Unit
        }
    }

    private fun draw(state: TunnelState) {
        val tile = qsTile ?: return
        val look = tileLook(SessionReader.read(this, state))
        tile.state = if (look.active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.subtitle = look.subtitle
        tile.icon = Icon.createWithResource(this, look.icon)
        tile.updateTile()
    }

    private fun openApp() {
        val open = packageManager.getLaunchIntentForPackage(packageName) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(open.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
