/*
 * Backs AiTunnel with the app: every connect, with or without a press time, goes to
 * TunnelCommands.connectWalk with the application context, and notes come from the session file in
 * the app's files directory.
 */
package com.valsalia.android.ui.fleet

import android.content.Context

import com.valsalia.android.tunnel.FleetAiSessionFile
import com.valsalia.android.tunnel.FleetAiSessionNotes
import com.valsalia.android.tunnel.TunnelCommands

class AppAiTunnel(
    context: Context
) : AiTunnel {
    /**
     * Application context, so holding it does not keep the passed-in context alive.
     */
    private val app = context.applicationContext

    /**
     * Without a press time, the press is 0.
     */
    override fun connectAI(country: String?, asn: Long?) =
        connectAI(country, asn, press = 0L)

    override fun connectAI(country: String?, asn: Long?, press: Long) =
        TunnelCommands.connectWalk(
            context = app,
            country = country,
            asn = asn,
            press = press,
        )

    /**
     * Reads the file again on each call; nothing is cached between calls.
     */
    override fun notes(): FleetAiSessionNotes? = FleetAiSessionFile(app.filesDir).read()
}
