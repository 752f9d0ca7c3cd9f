/*
 * Turns a pending connect command for a home node into a tunnel start. The node's ownership is
 * read first, and the command state is checked after that read, so a command that was replaced,
 * cancelled, or blocked by then is dropped quietly. A failed ownership check or a refused start
 * ends the command through failCommand, while a sent start stamps sentAt and is journaled.
 */
package com.valsalia.android.ui

import android.util.Log
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.core.models.HomeNode

private const val TAG = "ValsaLiaUI"

/** Checks that this device still owns the home node, then asks the tunnel to
 *  connect to it; a refused start fails the pending command. */
internal class SendConnectHomeTask(private val homeNodes: HomeNodesModel, private val node: HomeNode, private val owner: AppViewModel, private val target: TunnelTarget.Home, private val byLaunch: Boolean, private val routingChanged: Boolean) {
    suspend fun run() {
        val own = homeNodes.ownership(node.id)
        // Returns without calling failCommand, so a newer pending target, a sign-out or a block
        // keeps its own state untouched.
        if (!owner.commandPending || owner.pendingTarget != target || owner.signingOut || owner.connectBlocked) return
        if (!own.allowsConnect) {
            Journal.say(TAG, "connect ${target.word} refused: ${own.name}")
            owner.failCommand(own.refusal ?: "This home node is no longer on this device.")
            return
        }
        // The one sentAt stamp is passed both as the press time and to the dashboard note.
        owner.sentAt = owner.clock()
        try {
            // A launch-driven connect takes the unpressed call and never reaches the dashboard
            // press note.
            if (byLaunch) owner.tunnel.connectHomeUnpressed(node.id)
            else owner.tunnel.connectHome(node.id, redial = false, routingChanged = routingChanged, press = owner.sentAt)
            if (!byLaunch) owner.dashboard?.noteConnectPressed(target, owner.sentAt)
            Journal.say(TAG, "connect ${target.word} sent" + if (routingChanged) " (the routing mode changed)" else "")
        } catch (e: IllegalStateException) {
            Log.w(TAG, "connect ${target.word}: the start was refused (${e.javaClass.name})")
            owner.failCommand("The tunnel could not be started while ValsaLia is in the background. Open the app and try again.")
        } catch (e: SecurityException) {
            Log.w(TAG, "connect ${target.word}: the start was refused (${e.javaClass.name})")
            owner.failCommand("The tunnel service could not be reached. Try again.")
        } catch (e: UnsupportedOperationException) {
            // This link carries no home node.
            Log.w(TAG, "connect ${target.word}: this link carries no home node")
            owner.failCommand("The tunnel service could not be reached. Try again.")
        }
    }
}
