package com.valsalia.android.tunnel

import android.content.Context
import android.content.Intent
import com.valsalia.core.logic.SessionTeardown

/**
 * Builds and interprets the intents the service acts on.
 */
object TunnelCommands {

  /** A walk connect, pinned to an upper-cased country or to none. */
  data class Walk(val country: String?)

  /**
   * Every connect, whether by server, walk or home node, carries this action. The extras tell the
   * three kinds apart.
   */
  const val ACTION_CONNECT = "com.valsalia.android.tunnel.CONNECT"

  const val ACTION_DISCONNECT = "com.valsalia.android.tunnel.DISCONNECT"

  const val ACTION_KEEP = "com.valsalia.android.tunnel.KEEP"

  const val EXTRA_SERVER_ID = "server_id"

  const val EXTRA_AI = "ai"

  const val EXTRA_AI_COUNTRY = "ai_country"

  const val EXTRA_ASN = "asn"

  const val EXTRA_HOME_NODE_ID = "home_node_id"

  /** Set on a connect that started from boot or otherwise automatically. */
  const val EXTRA_AUTOMATIC = "automatic"

  /** Marks a connect from the tile, which is started as a foreground service. */
  const val EXTRA_FOREGROUND_START = "foreground_start"

  /** This disconnect is the tile's, not the user's in the app. */
  const val EXTRA_FROM_TILE = "from_tile"

  /** This connect is nobody's decision. */
  const val EXTRA_UNPRESSED = "unpressed"

  /** This connect is a redial. */
  const val EXTRA_REDIAL = "redial"

  /** This connect follows a routing change. */
  const val EXTRA_ROUTING_CHANGED = "routing_changed"

  /** This connect was pressed by the user. */
  const val EXTRA_PRESSED = "pressed"

  /** The caller's serial for the press. Zero names no press. */
  const val EXTRA_PRESS_TOKEN = "press_token"

  /** The press serial the intent carries, or zero. */
  fun pressTokenOf(intent: Intent): Long = intent.getLongExtra(EXTRA_PRESS_TOKEN, 0L)

  /** Whether the intent names a hand pressed in the app. */
  fun pressedOf(intent: Intent): Boolean = intent.getBooleanExtra(EXTRA_PRESSED, false)

  /**
   * Only ever writes true. An intent without the extra reads as false through the default in
   * pressedOf.
   */
  private fun stampThePress(intent: Intent) {
    intent.putExtra(EXTRA_PRESSED, true)
  }

  // A zero serial names no press, so it is not stamped.
  private fun stampTheToken(intent: Intent, press: Long) {
    if (press != 0L) intent.putExtra(EXTRA_PRESS_TOKEN, press)
  }

  /** Whether the intent's command asks no consent, read through [asksNoConsent]. */
  fun unpressed(intent: Intent): Boolean = asksNoConsent(
    intent.getBooleanExtra(EXTRA_AUTOMATIC, false),
    intent.getBooleanExtra(EXTRA_UNPRESSED, false),
    intent.getBooleanExtra(EXTRA_REDIAL, false),
    intent.getBooleanExtra(EXTRA_ROUTING_CHANGED, false),
  )

  /**
   * Connects from boot or the tile go through startForegroundService, so the service must call
   * startForeground promptly. Other connects use a plain startService.
   */
  fun connect(
    context: Context,
    serverID: Long,
    redial: Boolean = false,
    fromBoot: Boolean = false,
    fromTile: Boolean = false,
    routingChanged: Boolean = false,
    asn: Long? = null,
    unpressed: Boolean = false,
    pressed: Boolean = false,
    press: Long = 0L,
  ) {
    // The press and consent flags are added after the intent is built. connectIntent alone
    // therefore never carries them.
    val intent = connectIntent(context, serverID, redial, fromBoot, fromTile, routingChanged, asn)
    if (unpressed) intent.putExtra(EXTRA_UNPRESSED, true)
    if (pressed) stampThePress(intent)
    stampTheToken(intent, press)
    if (!fromBoot && !fromTile) {
      context.startService(intent)
      return
    }
    context.startForegroundService(intent)
  }

  /**
   * Only true flags are written, and a missing one reads as false. The network is written only
   * when non-null, so asnOf can tell a missing network from zero.
   */
  fun connectIntent(
    context: Context,
    serverID: Long,
    redial: Boolean = false,
    fromBoot: Boolean = false,
    fromTile: Boolean = false,
    routingChanged: Boolean = false,
    asn: Long? = null,
  ): Intent = Intent(context, ValsaLiaVpnService::class.java)
    .setAction(ACTION_CONNECT)
    .putExtra(EXTRA_SERVER_ID, serverID)
    .apply {
      if (redial) putExtra(EXTRA_REDIAL, true)
      if (routingChanged) putExtra(EXTRA_ROUTING_CHANGED, true)
      if (fromBoot) putExtra(EXTRA_AUTOMATIC, true)
      if (fromTile) putExtra(EXTRA_FOREGROUND_START, true)
      if (asn != null) putExtra(EXTRA_ASN, asn)
    }

  /** A walk connect, optionally pinned to a country. */
  fun connectWalk(
    context: Context,
    country: String?,
    asn: Long? = null,
    fromBoot: Boolean = false,
    fromTile: Boolean = false,
    automatic: Boolean = false,
    pressed: Boolean = false,
    unpressed: Boolean = false,
    press: Long = 0L,
  ) {
    val intent = connectWalkIntent(context, country, asn, fromBoot, fromTile, automatic)
    if (unpressed) intent.putExtra(EXTRA_UNPRESSED, true)
    if (pressed) stampThePress(intent)
    stampTheToken(intent, press)
    if (!fromBoot && !fromTile) {
      context.startService(intent)
      return
    }
    context.startForegroundService(intent)
  }

  /**
   * fromBoot and automatic both end up as the same automatic flag.
   */
  fun connectWalkIntent(
    context: Context,
    country: String?,
    asn: Long? = null,
    fromBoot: Boolean = false,
    fromTile: Boolean = false,
    automatic: Boolean = false,
  ): Intent = Intent(context, ValsaLiaVpnService::class.java)
    .setAction(ACTION_CONNECT)
    .putExtra(EXTRA_AI, true)
    .apply {
      // Upper-cased here for the sender. walkOf still checks and upper-cases again on the
      // receiving side.
      if (country != null) putExtra(EXTRA_AI_COUNTRY, country.uppercase())
      if (fromBoot || automatic) putExtra(EXTRA_AUTOMATIC, true)
      if (fromTile) putExtra(EXTRA_FOREGROUND_START, true)
      if (asn != null) putExtra(EXTRA_ASN, asn)
    }

  /** The walk the intent asks for, or null when it asks none. */
  fun walkOf(intent: Intent): Walk? = walkOf(
    ai = intent.getBooleanExtra(EXTRA_AI, false),
    country = intent.getStringExtra(EXTRA_AI_COUNTRY),
  )

  /** The walk asked for, or null; also null when the country is not a two-letter code. */
  internal fun walkOf(ai: Boolean, country: String?): Walk? {
    // With no country the walk is unpinned. A country that fails the check drops the walk
    // entirely: "abc" gives null, while "ab" gives Walk("AB").
    if (!ai) return null
    if (country == null) return Walk(null)
    return if (COUNTRY_CODE.matches(country)) Walk(country.uppercase()) else null
  }

  /** The network the intent carries for the tunnel, or null when it carries none. */
  fun asnOf(intent: Intent): Long? = if (intent.hasExtra(EXTRA_ASN)) intent.getLongExtra(EXTRA_ASN, 0L) else null

  /**
   * Builds its intent inline and never carries a network, unlike the server and walk connects.
   */
  fun connectHome(
    context: Context,
    nodeID: String,
    fromBoot: Boolean = false,
    fromTile: Boolean = false,
    redial: Boolean = false,
    routingChanged: Boolean = false,
    unpressed: Boolean = false,
    pressed: Boolean = false,
    press: Long = 0L,
  ) {
    val intent = Intent(context, ValsaLiaVpnService::class.java)
      .setAction(ACTION_CONNECT)
      .putExtra(EXTRA_HOME_NODE_ID, nodeID)
    if (unpressed) intent.putExtra(EXTRA_UNPRESSED, true)
    if (pressed) stampThePress(intent)
    stampTheToken(intent, press)
    if (redial) intent.putExtra(EXTRA_REDIAL, true)
    if (routingChanged) intent.putExtra(EXTRA_ROUTING_CHANGED, true)
    if (fromBoot) intent.putExtra(EXTRA_AUTOMATIC, true)
    if (fromTile) intent.putExtra(EXTRA_FOREGROUND_START, true)
    // Same start rule as the other connects: foreground only from boot or the tile.
    if (!fromBoot && !fromTile) context.startService(intent) else context.startForegroundService(intent)
  }

  /** The name of the teardown a disconnect carries. */
  const val EXTRA_TEARDOWN = "teardown"

  /** The teardown with the given name, or [SessionTeardown.ByHand] when none has it. */
  fun teardownNamed(name: String?): SessionTeardown =
    SessionTeardown.entries.firstOrNull { it.name == name } ?: SessionTeardown.ByHand

  /**
   * Always a plain startService, even when the tile sends it.
   */
  fun disconnect(
    context: Context,
    fromTile: Boolean = false,
    why: SessionTeardown = SessionTeardown.ByHand,
  ) {
    val intent = Intent(context, ValsaLiaVpnService::class.java).setAction(ACTION_DISCONNECT)
    // Only a disconnect that came from the tile carries the flag.
    if (fromTile) intent.putExtra(EXTRA_FROM_TILE, true)
    // Only a non-hand teardown names itself.
    if (why != SessionTeardown.ByHand) intent.putExtra(EXTRA_TEARDOWN, why.name)
    context.startService(intent)
  }

  /** The log line for a disconnect. */
  fun disconnectLine(fromTile: Boolean, why: SessionTeardown): String =
    when (why) {
      // Only the hand teardown reads fromTile. Every other teardown gets the same line from either
      // side.
      SessionTeardown.ByHand -> if (fromTile) "disconnect requested (the tile's)" else "disconnect requested"
      SessionTeardown.ForRedial -> "disconnect requested — for a redial"
      SessionTeardown.GaveUp -> "disconnect requested — the connect gave up"
      SessionTeardown.SignedOut -> "disconnect requested — signed out"
      SessionTeardown.AccessClosed -> "disconnect requested — access paused or ended"
    }

  /** Whether a command asks no consent: any of its flags says nobody asked. */
  fun asksNoConsent(
    automatic: Boolean,
    unpressed: Boolean,
    redial: Boolean,
    routingChanged: Boolean,
  ): Boolean = automatic || unpressed || redial || routingChanged

  /** Whether nobody pressed for the command. */
  fun nobodyPressed(automatic: Boolean, unpressed: Boolean): Boolean =
    automatic || unpressed

  /**
   * Regex.matches needs the whole string, so this means exactly two ASCII letters in either case.
   * "a1" and "abc" both fail.
   */
  private val COUNTRY_CODE = Regex("[A-Za-z]{2}")
}
