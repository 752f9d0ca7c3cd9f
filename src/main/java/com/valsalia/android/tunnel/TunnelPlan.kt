package com.valsalia.android.tunnel

import com.valsalia.core.config.AwgConfig
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.TunnelRoutes
import com.valsalia.core.config.XrayConfig
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.IntentFamily
import com.valsalia.core.logic.RoutePolicy
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.HomeResolveResult
import com.valsalia.core.models.Server
import com.valsalia.core.models.TrafficEngine
import com.valsalia.core.models.Transport

/**
 * True when [s] stands as a bare IPv4 literal — four groups of at most three digits, each
 * no more than 255.
 */
fun isIPv4Literal(s: String): Boolean {
    // Empty groups are kept, so "1..2.3" fails on an empty group and "1.2.3.4." fails with five
    // groups.
    val groups = s.split('.')
    if (groups.size != 4) return false
    for (g in groups) {
        if (g.isEmpty() || g.length > 3 || !g.all { it.isDigit() }) return false
        // A group with a leading zero is refused.
        if (g.length != 1 && g[0] == '0') return false
        // Three digits allow up to 999, so values 256 to 999 are refused here.
        if (g.toInt() > 255) return false
    }
    return true
}

/**
 * Everything the service needs about ONE tunnel, computed from the models
 * already on the device, with no [android.net.VpnService] call of any kind.
 *
 * @param target what this connection is for: a fleet server, a home node, or
 *   the hole.
 * @param place its display name.
 * @param name the server's name.
 * @param address the interface address, IPv4.
 * @param prefixLength its prefix length.
 * @param mtu the tunnel MTU.
 * @param routes the routes to install.
 * @param dns tunnel resolvers only, IPv6 resolvers dropped.
 * @param lanBypass whether local networks bypass the tunnel.
 */
data class TunnelPlan(
    val target: TunnelTarget,
    val place: String,
    val name: String,
    val address: String,
    val prefixLength: Int,
    val mtu: Int,
    val routes: RouteInstall,
    val dns: List<String>,
    val lanBypass: Boolean,
    /** What was asked and what happened to it. */
    val split: PlanSplit = PlanSplit.everything,
) {
  /** The node this connection is for — [NO_SERVER] when there is none. */
  val serverID: Long get() = target.serverID ?: NO_SERVER

  /** What the rules were actually built from — which is not always the ask. */
  val russianRouting: RussianRouting get() = split.effective

  /** How many Russian prefixes are excluded. */
  val russianPrefixCount: Int get() = split.applied.size

  val splitInertReason: String? get() = split.inertReason

  /**
   * ipv6Direct is part of sameInterface, so a change in it alone means a different interface.
   */
  val ipv6Direct: Boolean get() = split.ipv6Direct

  /** Redacted: names the place, never the address. */
  override fun toString(): String =
    "TunnelPlan(target=${target.word}, place=$place, name=$name, " +
      "address=<redacted>/$prefixLength, mtu=$mtu, routes=$routes, dns=${dns.size}, " +
      "lanBypass=$lanBypass, russian=${russianRouting.rawValue}, " +
      "prefixes=$russianPrefixCount, inert=${splitInertReason != null}, " +
      "ipv6=${if (ipv6Direct) "direct" else "blocked"})"

  /** Whether two plans build the same tunnel interface. */
  fun sameInterface(other: TunnelPlan): Boolean =
    address == other.address && prefixLength == other.prefixLength && mtu == other.mtu &&
      routes == other.routes && dns == other.dns && ipv6Direct == other.ipv6Direct

  /** The outcome of preparing a fleet connection. */
  sealed class Result

  /**
   * family is the IntentFamily of the rung's protocol. toString relies on the plan's and engine's
   * own redaction.
   */
  class Ready(val plan: TunnelPlan, val engine: Engine, val family: String) : Result() {
    override fun toString(): String = "Ready(plan=$plan, engine=$engine, family=$family)"
  }

  /** Why a plan was refused, machine-readable and then human-readable. */
  data class Refused(
      val code: RefusalCode,
      val text: String,
      /** A short detail for diagnostics. */
      val detail: String? = null,
  ) : Result()

  /** The outcome of preparing a home connection. */
  sealed class HomeResult

  data class HomeReady(val plan: TunnelPlan) : HomeResult()

  /**
   * detail is a short machine tag such as "local_tunnel_ip" or "no_routes", not user text.
   */
  data class HomeRefused(val detail: String) : HomeResult()

  /** The engine that carries a prepared tunnel. */
  sealed class Engine {
    /** The engine's identity: [WORD_XRAY] or [WORD_AWG]. */
    abstract val word: String

    /** The road, i.e. the transport's protocol name. */
    abstract val road: String

    /** The session policy for this connection, when there is one. */
    abstract val policy: RoutePolicy?

    /**
     * What the live session needs to recompute its routes: the installed
     * routes, the DNS, and for awg the interface address.
     */
    open val routes: SessionRoutes? get() = null

    /**
     * road defaults to WORD_AWG, but the fleet path always passes the rung's protocol name.
     */
    class Awg(val uapi: String, override val road: String = WORD_AWG, override val policy: RoutePolicy? = null, override val routes: SessionRoutes? = null) :
        Engine() {
      override val word: String get() = WORD_AWG

      /** Redacted: the uapi string carries the private key. */
      override fun toString(): String = "Awg(uapi=<redacted>)"
    }

    /**
     * engine holds the traffic word, which differs from word for vless-reality and the vmess
     * roads.
     */
    class Xray(val recipe: XrayRecipe, val engine: String, override val policy: RoutePolicy? = null, override val routes: SessionRoutes? = null) : Engine() {
      override val word: String get() = WORD_XRAY
      override val road: String get() = recipe.rung.protocolName
      override fun toString(): String = "Xray(recipe=$recipe, engine=$engine)"
    }

    companion object {
      const val WORD_XRAY = "xray"
      const val WORD_AWG = "awg"

      /** The traffic word for a protocol: `"xray"` for vless-xhttp, `"vless"` otherwise. */
      fun trafficWord(protocolName: String): String =
        if (protocolName == "vless-xhttp") TRAFFIC_XRAY else "vless"

      const val TRAFFIC_VLESS = "vless"
      const val TRAFFIC_XRAY = "xray"
    }
  }

  /**
   * Each code pairs with a TEXT_ constant, except NOT_OFFERED and NO_PROXY_CREDENTIAL. Their texts
   * are built by notOffered and noProxyCredential, because they name the road.
   */
  enum class RefusalCode {
    NO_SERVER,
    NOT_OFFERED,
    NO_USABLE_TRANSPORT,
    NO_PROXY_CREDENTIAL,
    NO_WG_KEY,
    UNUSABLE_REALITY,
    MALFORMED_ENDPOINT,
    UNUSABLE_CONFIG,
    NO_TUNNEL_IP,
    BAD_DNS,
    NO_ROUTES,
  }

  companion object {
    /** No server. */
    const val NO_SERVER = -1L

    /** The tunnel MTU. */
    const val MTU = 1280

    /** The interface address the hole assigns. */
    const val HOLE_ADDRESS = "10.255.255.254"

    /**
     * These strings are shown to the user as they are.
     */
    const val TEXT_NO_SERVER =
      "This server is not in your list any more. Refresh the list and try again."
    const val TEXT_NO_USABLE_TRANSPORT =
      "This node offers nothing this app can use."
    const val TEXT_NO_PROXY_CREDENTIAL =
      "This device has no proxy credential yet. Refresh the server list and try again."
    const val TEXT_NO_WG_KEY =
      "This device's AmneziaWG key is not available. Unlock the phone, or sign out and " +
        "sign in again."
    const val TEXT_UNUSABLE_REALITY =
      "This server's Reality settings are incomplete."
    const val TEXT_MALFORMED_ENDPOINT =
      "This server's address is malformed."
    const val TEXT_UNUSABLE_CONFIG = "This server's settings cannot be used."
    const val TEXT_NO_TUNNEL_IP =
      "This server has no tunnel address for this device. Refresh the list and try again."
    const val TEXT_BAD_DNS = "This server's DNS settings cannot be used."
    const val TEXT_NO_ROUTES = "This server offers no routes."
    const val TEXT_ALL_BUT_RUSSIA_NEEDS_ANDROID_13 =
      "VPN except Russian sites needs Android 13 or newer — everything is going through the VPN."

    /**
     * A placeholder door port the recipe is rendered with, to check it, before
     * any listener has been bound.
     */
    private const val STAND_IN_DOOR_PORT = 1

    /** The length of a WireGuard private key. */
    private const val WG_KEY_BYTES = 32

    /**
     * Decide everything about ONE connection. Never touches the engines.
     *
     * @param sdkInt the platform the rules are built for.
     * @param routing the Russian routing mode asked for.
     * @param russian the Russian prefix list.
     * @param wgPrivateKey a lazy supplier of the AmneziaWG private key, asked only when the rung
     *   is a wireguard one. Null, wrong length or a throw ⇒ a `NO_WG_KEY` refusal, never a crash.
     * @param nowEpoch the session's start in epoch seconds, handed to the session policy.
     * @param listRefused whether Android refused the Russian list.
     */
    fun prepare(
        server: Server?,
        serverID: Long,
        sdkInt: Int,
        lanBypass: Boolean,
        choice: TransportChoice,
        wgPrivateKey: () -> ByteArray?,
        nowEpoch: () -> Double = { System.currentTimeMillis() / 1000.0 },
        routing: RussianRouting = RussianRouting.Everything,
        russian: List<String> = emptyList(),
        listRefused: Boolean = false,
    ): Result {
      // A null server is refused before the split, the rung or the key supplier is touched.
      if (server == null) {
        return Refused(
            RefusalCode.NO_SERVER, TEXT_NO_SERVER)
      }
      val split = splitOf(routing, russian, sdkInt, listRefused)
      val rung =
          Roads.rung(server, choice)
              ?: return noRung(server, choice)
      return prepareRung(server, rung, serverID, sdkInt, lanBypass, wgPrivateKey, nowEpoch, split)
    }

    /**
     * Build the plan for the exact transport rung named by a FleetAttemptTable row. An awg or
     * wg row on a server that lists no transports falls back to the server's endpoint over UDP.
     */
    fun prepareRow(
        server: Server,
        row: FleetAttemptTable.Row,
        sdkInt: Int,
        lanBypass: Boolean,
        wgPrivateKey: () -> ByteArray?,
        nowEpoch: () -> Double = { System.currentTimeMillis() / 1000.0 },
        routing: RussianRouting = RussianRouting.Everything,
        russian: List<String> = emptyList(),
        listRefused: Boolean = false,
    ): Result {
      val split = splitOf(routing, russian, sdkInt, listRefused)
      val rung =
          FleetPlan.rung(row, server)
              ?: if (server.transports.isEmpty() &&
                  (row.protocolName == "awg" || row.protocolName == "wg"))
                  // This fallback applies only when the server lists no transports at all. If the
                  // server lists some but not this row's protocol, the result is NOT_OFFERED.
                  Transport(row.protocolName, server.endpoint, "udp", 0L)
              else null
              ?: return Refused(
                  RefusalCode.NOT_OFFERED, notOffered(row.protocolName),
                  detail = "row_not_on_the_list")
      // The target uses server.id, not a caller-supplied id as in prepare.
      return prepareRung(server, rung, server.id, sdkInt, lanBypass, wgPrivateKey, nowEpoch, split)
    }

    private fun prepareRung(
        server: Server,
        rung: Transport,
        serverID: Long,
        sdkInt: Int,
        lanBypass: Boolean,
        wgPrivateKey: () -> ByteArray?,
        nowEpoch: () -> Double,
        split: PlanSplit,
    ): Result {
      // A protocol with no IntentFamily is refused as "no_family". One that has a family but no
      // engine branch below is refused as "no_engine".
      val family =
          IntentFamily.of(rung.protocolName)
              ?: return Refused(
                  RefusalCode.NO_USABLE_TRANSPORT, TEXT_NO_USABLE_TRANSPORT,
                  detail = "no_family")
      return when (rung.protocolName) {
        "awg", "wg" -> prepareAwg(server, rung, serverID, sdkInt, lanBypass, family, wgPrivateKey, nowEpoch, split)
        "vless-reality", "vless-xhttp", "vmess-ws", "vmess-apigw" ->
            prepareXray(server, rung, serverID, sdkInt, lanBypass, family, nowEpoch, split)
        else -> Refused(
            RefusalCode.NO_USABLE_TRANSPORT, TEXT_NO_USABLE_TRANSPORT,
            detail = "no_engine")
      }
    }

    private fun prepareXray(
        server: Server,
        rung: Transport,
        serverID: Long,
        sdkInt: Int,
        lanBypass: Boolean,
        family: String,
        nowEpoch: () -> Double,
        split: PlanSplit,
    ): Result {
      // The recipe first: it decides whether there is a credential at all.
      // It is rendered here only to validate it.
      val recipe =
          XrayRecipe(
              rung,
              server.myProxyUUID.orEmpty(),
              MTU,
              XrayConfig.WSFence.AppExclusion)
      try {
        // The rendered text is thrown away; only a thrown XrayConfig.Failure matters here. A
        // recipe that needs a door gets port 1, since no listener is bound yet. Any other
        // exception type propagates out of prepare.
        recipe.render(if (recipe.needsDoor) STAND_IN_DOOR_PORT else null)
      } catch (failure: XrayConfig.Failure) {
        // Only these three failures have their own codes. Every other failure becomes
        // UNUSABLE_CONFIG, with its class name as the detail.
        return when (failure) {
          XrayConfig.Failure.NoProxyCredential ->
              Refused(
                  RefusalCode.NO_PROXY_CREDENTIAL, noProxyCredential(rung.protocolName))
          XrayConfig.Failure.UnusableRealityParams ->
              Refused(
                  RefusalCode.UNUSABLE_REALITY, TEXT_UNUSABLE_REALITY)
          is XrayConfig.Failure.MalformedEndpoint ->
              Refused(
                  RefusalCode.MALFORMED_ENDPOINT, TEXT_MALFORMED_ENDPOINT)
          else -> Refused(RefusalCode.UNUSABLE_CONFIG, TEXT_UNUSABLE_CONFIG, detail = failure.javaClass.simpleName)
        }
      }

      // The address is trimmed before the check, and the trimmed form is what the plan stores.
      val tunnelIP = server.tunnelIP.trim()
      if (!isIPv4Literal(tunnelIP)) {
        return Refused(
            RefusalCode.NO_TUNNEL_IP, TEXT_NO_TUNNEL_IP)
      }
      // IPv4 resolvers must be valid literals; IPv6 resolvers are dropped.
      val dns = server.dns.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
      for (entry in dns) {
        if (!entry.contains(':') && !isIPv4Literal(entry)) {
          return Refused(RefusalCode.BAD_DNS, TEXT_BAD_DNS)
        }
      }
      // The same IPv4-only list feeds both the route computation and the plan's dns.
      val v4Dns = dns.filterNot { it.contains(':') }
      val routes =
          RouteInstall.of(
              TunnelRoutes.compute(
                  split.routing,
                  split.russian,
                  server.allowedIPs,
                  v4Dns,
                  lanBypass,
                  emptyList(),
                  false),
              sdkInt)
      // A null from RouteInstall.of and an empty add list are both reported as NO_ROUTES.
      if (routes == null || routes.add.isEmpty()) {
        return Refused(RefusalCode.NO_ROUTES, TEXT_NO_ROUTES)
      }
      val plan = plan(server, serverID, tunnelIP, routes, v4Dns, lanBypass, split)
      val trafficWord = Engine.trafficWord(rung.protocolName)
      // nowEpoch is read only here, after every check has passed, so a refused plan never reads
      // the clock. The engine string is the traffic word ("xray" or "vless"), not WORD_XRAY. An
      // unknown word falls back to TrafficEngine.Vless.
      val engine =
          Engine.Xray(
              recipe,
              trafficWord,
              policy = SessionPolicy.fleet(server, rung, plan,
                  TrafficEngine(trafficWord) ?: TrafficEngine.Vless, nowEpoch()),
              routes = SessionRoutes(plan.routes, plan.dns))
      return Ready(plan, engine, family)
    }

    /** The AmneziaWG / WireGuard path. */
    private fun prepareAwg(
        server: Server,
        rung: Transport,
        serverID: Long,
        sdkInt: Int,
        lanBypass: Boolean,
        family: String,
        wgPrivateKey: () -> ByteArray?,
        nowEpoch: () -> Double,
        split: PlanSplit,
    ): Result {
      // The supplier is consulted only here, once the rung is known to be a wireguard one.
      val key: ByteArray?
      try {
        // The supplier is called at most once per prepare, and only on an awg or wg rung. Only
        // Exception is caught; an Error still propagates.
        key = wgPrivateKey()
      } catch (e: Exception) {
        return Refused(
            RefusalCode.NO_WG_KEY, TEXT_NO_WG_KEY,
            detail = "store_threw:${e.javaClass.simpleName}")
      }
      if (key == null) {
        return Refused(
            RefusalCode.NO_WG_KEY, TEXT_NO_WG_KEY,
            detail = "none")
      }
      // Wrong length ⇒ a typed `NO_WG_KEY` and a wiped buffer.
      if (key.size != WG_KEY_BYTES) {
        // A key of the wrong length is zeroed before the refusal, so the buffer the supplier
        // handed over never outlives this call intact. The array is wiped in place, so the
        // supplier's own copy is wiped too.
        key.fill(0)
        return Refused(
            RefusalCode.NO_WG_KEY, TEXT_NO_WG_KEY,
            detail = "length")
      }
      val artifact =
          try {
            AwgConfig.render(
                key,
                server,
                split.routing,
                split.russian,
                lanBypass,
                emptyList())
          } finally {
            // The key is zeroed whether render returns Ready, returns Refused or throws. Anything
            // render needs from the key must be copied into the artifact before this runs.
            key.fill(0)
          }
      val ready =
          when (artifact) {
            is AwgConfig.Result.Refused -> return refusedByAwgConfig(artifact.reason)
            is AwgConfig.Result.Ready -> artifact
          }
      // The address is `ip/prefix`; the interface wants the bare literal.
      val tunnelIP = ready.address.substringBefore('/')
      if (!isIPv4Literal(tunnelIP)) {
        return Refused(RefusalCode.NO_TUNNEL_IP, TEXT_NO_TUNNEL_IP)
      }
      // IPv6 resolvers are dropped, as on the xray path.
      val dns = ready.dns.filterNot { it.contains(':') }
      // On this path the routes come from AwgConfig's included and excluded lists, not from
      // TunnelRoutes.
      val routes =
          RouteInstall.of(ready.included, ready.excluded, sdkInt)
      if (routes == null || routes.add.isEmpty()) {
        return Refused(RefusalCode.NO_ROUTES, TEXT_NO_ROUTES)
      }
      val artifactPlan = plan(server, serverID, tunnelIP, routes, dns, lanBypass, split)
      // Only the awg session routes carry the interface address. The road is the rung's own
      // protocol, so WireGuard reports "wg" rather than WORD_AWG.
      val engine =
          Engine.Awg(
              ready.uapi, rung.protocolName,
              policy = SessionPolicy.fleet(server, rung, artifactPlan, TrafficEngine.Awg, nowEpoch()),
              routes = SessionRoutes(artifactPlan.routes, artifactPlan.dns, artifactPlan.address))
      return Ready(artifactPlan, engine, family)
    }

    /** Assemble a fleet plan from the already computed routes and resolvers. */
    private fun plan(
        server: Server,
        serverID: Long,
        tunnelIP: String,
        routes: RouteInstall,
        dns: List<String>,
        lanBypass: Boolean,
        split: PlanSplit,
    ): TunnelPlan =
        TunnelPlan(
            target = TunnelTarget.Fleet(serverID),
            place = placeOf(server),
            name = server.name,
            address = tunnelIP,
            prefixLength = 32,
            mtu = MTU,
            routes = routes,
            dns = dns,
            lanBypass = lanBypass,
            split = split,
        )

    /**
     * This when is exhaustive over AwgConfig.Reason, so a new reason will not compile until it is
     * mapped here. Only InvalidPrivateKey blames the device; the rest blame the server's data.
     */
    private fun refusedByAwgConfig(reason: AwgConfig.Reason): Refused {
      return when (reason) {
        AwgConfig.Reason.InvalidPrivateKey ->
            Refused(
                RefusalCode.NO_WG_KEY, TEXT_NO_WG_KEY,
                detail = "InvalidPrivateKey")
        // The reasons below come from the server's own data.
        AwgConfig.Reason.InvalidPublicKey ->
            Refused(
                RefusalCode.UNUSABLE_CONFIG, TEXT_UNUSABLE_CONFIG,
                detail = "InvalidPublicKey")
        AwgConfig.Reason.InvalidEndpoint ->
            Refused(
                RefusalCode.MALFORMED_ENDPOINT, TEXT_MALFORMED_ENDPOINT,
                detail = "InvalidEndpoint")
        AwgConfig.Reason.NamedEndpoint ->
            Refused(
                RefusalCode.UNUSABLE_CONFIG, TEXT_UNUSABLE_CONFIG,
                detail = "NamedEndpoint")
        is AwgConfig.Reason.InvalidObfuscation ->
            Refused(
                RefusalCode.UNUSABLE_CONFIG, TEXT_UNUSABLE_CONFIG,
                detail = "InvalidObfuscation(${reason.field})")
        AwgConfig.Reason.InvalidTunnelIP ->
            Refused(
                RefusalCode.NO_TUNNEL_IP, TEXT_NO_TUNNEL_IP,
                detail = "InvalidTunnelIP")
        is AwgConfig.Reason.InvalidAllowedIP ->
            Refused(
                RefusalCode.NO_ROUTES, TEXT_NO_ROUTES, detail = "InvalidAllowedIP")
        is AwgConfig.Reason.InvalidDNS ->
            Refused(
                RefusalCode.BAD_DNS, TEXT_BAD_DNS, detail = "InvalidDNS")
      }
    }

    /**
     * Why no rung exists: the node does not offer the road the user pinned,
     * or it offers nothing this device can use.
     */
    private fun noRung(server: Server, choice: TransportChoice): Refused {
      // NOT_OFFERED is given only when a protocol is pinned and no listed transport carries it. A
      // pinned protocol that is listed but yields no rung gets NO_USABLE_TRANSPORT.
      val pin = Roads.honoured(choice).pinnedProtocol
      if (pin != null && server.transports.none { it.protocolName == pin }) {
        return Refused(RefusalCode.NOT_OFFERED, notOffered(pin))
      }
      return Refused(RefusalCode.NO_USABLE_TRANSPORT, TEXT_NO_USABLE_TRANSPORT)
    }

    /** The place: the label when there is one, the name when there is not. */
    fun placeOf(server: Server): String {
      // A label that is only whitespace counts as absent, so the name is used.
      val label = server.placeLabel.trim()
      return label.ifEmpty { server.name }
    }

  /** What a user is told when their chosen road is not on the node. */
  fun notOffered(protocolName: String): String =
    "This node does not offer ${roadName(protocolName)}. Choose another node, or set Transport to Auto."

  /** What a user is told when the node offers the road but this account holds no matching credential. */
  fun noProxyCredential(protocolName: String): String =
    "This account has no credential for ${roadName(protocolName)} yet. Reconnect in a minute, or set Transport to Auto."

  /** The user-facing name of a protocol; unknown ones are shown as they are. */
  fun roadName(protocolName: String): String =
    when (protocolName) {
      "vless-reality" -> "VLESS REALITY"
      "vmess-ws" -> "WebSocket"
      "vless-xhttp" -> "XHTTP"
      "vmess-apigw" -> "API Gateway"
      "awg" -> "AmneziaWG"
      "wg" -> "WireGuard"
      else -> protocolName
    }

  /** The resolvers a home exit ships with. */
  val HOME_EXIT_DNS = listOf("1.1.1.1", "8.8.8.8")

  /**
   * What the '/home/resolve' answer becomes, routed by the same rules the
   * fleet uses.
   */
  fun prepareHome(
      nodeID: String,
      name: String,
      resolved: HomeResolveResult,
      sdkInt: Int,
      lanBypass: Boolean,
      routing: RussianRouting = RussianRouting.Everything,
      russian: List<String> = emptyList(),
      listRefused: Boolean = false,
  ): HomeResult {
    // The local tunnel address has to be an IPv4 literal.
    val localV4 = resolved.localTunnelIP.trim()
    if (!isIPv4Literal(localV4)) return HomeRefused("local_tunnel_ip")
    // An exit skips this check, so a blank nodeTunnelIP is accepted for it.
    val nodeV4 = resolved.nodeTunnelIP.trim()
    if (!resolved.exit && !isIPv4Literal(nodeV4)) {
      return HomeRefused("node_tunnel_ip")
    }

    // An exit carries its own resolvers; a bridge carries none.
    val dns: List<String> = if (resolved.exit) HOME_EXIT_DNS else emptyList()
    // A bridge ignores both the asked routing and listRefused. Its split is always everything.
    val split = if (!resolved.exit) {
      // A bridge only routes the node's tunnel address, so no Russian split.
      PlanSplit.everything
    } else if (listRefused) {
      PlanSplit.listRefused(routing)
    } else {
      PlanSplit.of(routing, russian, sdkInt)
    }
    val routes =
        TunnelRoutes.compute(
            split.routing, split.russian,
            listOf(if (resolved.exit) "0.0.0.0/0" else "$nodeV4/32"),
            dns,
            lanBypass,
            emptyList(),
            false)
    // A null install and an empty one get distinct details, "routes" and "no_routes".
    val install = RouteInstall.of(routes, sdkInt) ?: return HomeRefused("routes")
    if (install.add.isEmpty()) return HomeRefused("no_routes")
    return HomeReady(
        TunnelPlan(
            target = TunnelTarget.Home(nodeID),
            place = name,
            name = name,
            address = localV4,
            prefixLength = 32,
            mtu = MTU,
            routes = install,
            dns = dns,
            lanBypass = lanBypass,
            split = split,
        ),
    )
  }

  /**
   * The hole: a tunnel with no node and no engine, routing everything the
   * split allows into an interface at [HOLE_ADDRESS]. Null when no route is
   * left to install.
   */
  fun hole(
      sdkInt: Int,
      lanBypass: Boolean,
      routing: RussianRouting = RussianRouting.Everything,
      russian: List<String> = emptyList(),
      listRefused: Boolean = false,
  ): TunnelPlan? {
    val split = splitOf(routing, russian, sdkInt, listRefused)
    val routes =
        TunnelRoutes.compute(
            split.routing,
            split.russian,
            listOf("0.0.0.0/0"),
            emptyList(),
            lanBypass,
            emptyList(),
            false,
          )
    val install = RouteInstall.of(routes, sdkInt)
    // A null install or an empty add list yields no hole plan at all.
    return if (install?.add?.isNotEmpty() == true) {
      // Fleet(NO_SERVER) makes serverID -1. Place and name are empty, so nothing identifies a
      // node.
      TunnelPlan(
          target = TunnelTarget.Fleet(NO_SERVER),
          place = "",
          name = "",
          address = HOLE_ADDRESS,
          prefixLength = 32,
          mtu = MTU,
          routes = install,
          dns = emptyList(),
          lanBypass = lanBypass,
          split = split,
      )
    } else null
  }

  /** The one rule for building a split from the asked mode. */
  private fun splitOf(routing: RussianRouting, russian: List<String>, sdkInt: Int, listRefused: Boolean): PlanSplit =
    if (listRefused) PlanSplit.listRefused(routing) else PlanSplit.of(routing, russian, sdkInt)

  /** Why the split is not applied, in the user's own terms. */
  fun listRefusedReason(mode: RussianRouting): String =
    "${mode.title}: Android refused the Russian list — everything is going through the VPN."
  }
}
