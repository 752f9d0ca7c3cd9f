package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.FleetTable
import com.valsalia.core.models.Server
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the device's tunnel: the fleet walks, the AI walk's sessions, and the
 * interface held with no engine between them.
 */
internal class TunnelController(
  /** Looks a server up by its id. */
  private val servers: (Long) -> Server?,
  /** The engine the tunnel runs on. */
  internal val engine: TunnelEngine,
  internal val host: TunnelHost,
  /** The device's API level. */
  private val sdkInt: Int,
  private val clock: () -> Long,
  /** Whether the app is the system's always-on VPN; null when it is not known. */
  private val alwaysOn: () -> Boolean?,
  /** The WireGuard private key rows are prepared with. */
  private val wgPrivateKey: () -> ByteArray?,
  private val fleet: FleetHands,
  private val sweep: SessionSweepHands? = null,
  /**
   * The id of the last node that worked: tried after the session's own pick and
   * the live node for the node a waiting session shows.
   */
  private val lastWorking: () -> Long?,
  /** Where an AI session's notes are written. */
  private val aiNotes: (FleetAiSessionNotes) -> Unit,
  /** Where the operator waits are launched. */
  private val scope: CoroutineScope,
) {
  /** The state last published. */
  private var published: TunnelState? = null

  /** The interface held with no engine after its row or hole was left; see [closeRowLeft]. */
  @Volatile
  private var rowLeft: OnceFd? = null

  /** Whether the engine's protection was taken for [rowLeft] and goes with it. */
  private var rowLeftProtected: Boolean = false

  /** Whether [rowLeft] was held under always-on. */
  private var rowLeftAlwaysOn: Boolean = false

  /** The row up right now, if any. */
  @Volatile
  internal var live: Live? = null

  /** The fleet walk running right now, if any. */
  @Volatile
  internal var fleetRun: FleetRun? = null

  /** The AI walk's session, if one is running. */
  @Volatile
  internal var ai: AiSession? = null

  /** Every job launched for an AI session. Under [lock]. */
  private val aiJobs = mutableSetOf<Job>()

  /** Guards [aiJobs] and a session's operator wait. */
  private val lock = Any()

  private fun endAi(session: AiSession, end: FleetAiWalk.Act.End, kept: String) {
    val fleet = session.walk.here?.let { TunnelTarget.Fleet(it.id) }
    putDownAi(session, "the session ended \u2014 " + end.face, end.kind.word)
    closeRowLeft()
    val live = this.live
    // The order matters: first a row this session raised, then a redial, then a row no walk
    // watches; otherwise the live row stays with the kept notice.
    if (live != null && live.fleet?.ai === session) {
      takeDown(live, "the AI walk ran out")
      publish(TunnelState.Error(end.face, fleet, clock(), null, end.kind.word))
      return
    }
    if (live != null && session.redial) {
      dropLive(
        live, end.face, fleet,
        why = if (!session.routingChanged) {
          "the AI redial ended on its face \u2014 the session it dialled again goes down"
        } else {
          null
        },
        outcome = end.kind.word,
      )
      return
    }
    if (live != null && orphaned(live)) {
      dropLive(
        live, end.face, fleet,
        why = "no walk watches the session up any more \u2014 it goes down, never Connected unwatched",
        outcome = end.kind.word,
      )
      return
    }
    if (live != null) {
      publish(liveState(live, kept))
      return
    }
    publish(TunnelState.Error(end.face, fleet, clock(), null, end.kind.word))
  }

  private fun failAi(session: AiSession, fatal: String, place: String) {
    // Only an End act ends the session; any other act leaves it running.
    val end = session.walk.failed(fatal) as? FleetAiWalk.Act.End ?: return
    endAi(session, end, switchNotice(place))
  }

  /**
   * Holds the session while no operator answers: the operator is asked again on
   * a new road or once the growing pause runs out.
   */
  private fun askTheOperatorAgain(session: AiSession) {
    // Without sweep hands, or when not sweeping, nothing is scheduled.
    val sweep = this.sweep?.takeIf { sweeps } ?: return
    // Only one operator wait exists per session; a wait already pending is cancelled first.
    session.operatorWait?.cancel()
    session.operatorWait = null
    session.asksAgain += 1
    // The pause grows with the number of times this session has asked again.
    val pause = operatorRetryPause(session.asksAgain)
    aiTape(
      "fleet: ${session.line} heard no operator, and no table without one \u2014 the interface stays held; the operator is asked again on a new road or in ${pause.inWholeSeconds} s"
    )
    // The wait starts lazily and is started only under the lock, after it is in aiJobs and set as
    // operatorWait. This way its completion handler can never remove it before it was added.
    val wait = scope.launch(CoroutineName("operator asked again") + inherited(session), CoroutineStart.LAZY) {
      // Whichever comes first, a new road or the pause running out, leads on to the same ask.
      withTimeoutOrNull(pause) { sweep.newRoad() }
      askTheOperator(session)
    }
    // This runs on completion and on cancel alike. The job always leaves aiJobs, and the host
    // hears it settled.
    wait.invokeOnCompletion {
      synchronized(lock) {
        aiJobs.remove(wait)
      }
      host.settled()
    }
    // Adding, recording and starting happen under one lock, so a cancel through operatorWait
    // always finds the job that is running.
    synchronized(lock) {
      aiJobs.add(wait)
      session.operatorWait = wait
      wait.start()
    }
    writeNotes(session)
    // Publish only when the waiting state differs from the last one published.
    waitingState(session).takeIf { it != published }?.let { publish(it) }
  }

  private fun putDownAi(session: AiSession, why: String, outcome: String) {
    // The current session is cleared only when it is this one.
    if (ai === session) ai = null
    session.walk.stop()
    session.moving = null
    session.operatorWait?.cancel()
    session.operatorWait = null
    session.ask?.close()
    fleetRun?.takeIf { it.ai === session }?.let { endRun(it, why) }
    session.sweeping?.let { sweeping ->
      session.sweeping = null
      // 0 stands for a walk that never stood on a node.
      settleSweep(sweeping, session.walk.here?.id ?: 0L, why, false)
    }
    unwatchTheRoad(session)
    session.held?.let { held ->
      session.held = null
      // Always-on holds when it held before the session or the system says so now.
      leaveTheHole(held, session.alwaysBefore || alwaysOnAnswer(), why)
    }
    // The live row is left only when it is this session's run and that run's end looks Failing.
    live?.takeIf { up ->
      val run = up.fleet
      run != null && run.ai === session && run.end.look() == FleetWalkEnd.Look.Failing
    }?.let { leaveTheRow(it, why) }
    writeNotes(session, outcome)
  }

  /** Keeps a session's held interface, with no engine, as [rowLeft]. */
  private fun leaveTheHole(hole: OnceFd, alwaysOn: Boolean, why: String) {
    // The interface being kept is never closed, even when it is already rowLeft.
    rowLeft?.takeIf { it !== hole }?.close()
    rowLeft = hole
    rowLeftAlwaysOn = alwaysOn
    // The protection taken in holdTheStart now goes with the interface, and closeRowLeft gives it
    // back.
    rowLeftProtected = true
    Journal.say(
      "ValsaLiaTunnel",
      "fleet AI: the interface held with no engine stays until the command at hand has its own \u2014 $why",
    )
  }

  /**
   * For a start nobody pressed, lays the VPN's interface with no engine on the
   * waiting node's first row that prepares, or on a hole of no node's, and holds
   * it until the walk's first row is up.
   */
  private fun holdTheStart(session: AiSession) {
    // Nothing is laid when an interface is already up or held, by a row, rowLeft, this session or
    // the fleet run.
    if (live != null || rowLeft != null || session.held != null) return
    if (fleetRun?.held != null) return
    val waiting = try {
      waitingNode(session)
    } catch (e: Exception) {
      Log.e(
        "ValsaLiaTunnel",
        "fleet AI: the node to hold the interface on could not be named (${e.javaClass.name})",
      )
      null
    }
    val readyOf = { refused: Boolean ->
      waiting?.let { (server, fleetPlan) ->
        fleetPlan.rows.firstNotNullOfOrNull { row ->
          TunnelPlan.prepareRow(
            server, row, sdkInt, session.lan, wgPrivateKey,
            asked = session.routing.asked,
            russian = session.routing.russian,
            listRefused = refused || session.routing.listRefused,
          ) as? TunnelPlan.Ready
        }
      }
    }
    val holeOf = { refused: Boolean ->
      TunnelPlan.hole(
        sdkInt, session.lan, session.routing.asked, session.routing.russian,
        refused || session.routing.listRefused,
      )
    }
    val ready = readyOf(false)
    // A node's row is tried first, and a hole of no node's is the fallback.
    val plan = ready?.plan ?: holeOf(false)
    val what = if (ready != null) {
      "connect AI server=${ready.plan.serverID}"
    } else {
      "connect AI (no node of the area)"
    }
    if (plan == null) {
      Journal.say(
        "ValsaLiaTunnel",
        what + ": a start nobody pressed \u2014 no interface this device lays to hold until its first row",
      )
      return
    }
    // Protect comes before establish; if no interface results, it is undone unless a live row
    // needs it.
    engine.protect()
    val fd = try {
      if (ready != null) {
        establishLaid(ready, { it.plan }, what) {
          // The retry marks the list refused and takes a row only of the same family as the first
          // pick.
          readyOf(true)?.takeIf { it.family == ready.family }
        }.second
      } else {
        establishLaid(plan, { it }, what) { holeOf(true) }.second
      }
    } catch (e: Exception) {
      Journal.say(
        "ValsaLiaTunnel",
        what + ": establish() threw " + e.javaClass.name + " (the interface held from a start nobody pressed)",
      )
      null
    }
    if (fd == null) {
      if (live == null) engine.unprotect()
      Journal.say(
        "ValsaLiaTunnel",
        what + ": no interface to hold from a start nobody pressed (no VPN consent, or the system refused it); the walk's own raise says why",
      )
      return
    }
    session.held = fd
    Journal.say(
      "ValsaLiaTunnel",
      what + ": a start nobody pressed \u2014 the VPN's interface held with no engine until its first row is up" +
        (if (ready == null) ", a hole of no node's" else ""),
    )
  }

  private fun alwaysOnLeft(): Boolean = rowLeft != null && rowLeftAlwaysOn

  private fun alwaysOnAnswer(): Boolean =
    try {
      // Null, meaning unknown, counts as not always-on.
      alwaysOn() == true
    } catch (e: Exception) {
      Log.w("ValsaLiaTunnel", "the system's always-on could not be read (${e.javaClass.name})")
      false
    }

  /** Stops the engine of [up] but keeps its interface, with no engine, as [rowLeft]. */
  private fun leaveTheRow(up: Live, why: String) {
    if (engine.stop() != null) {
      Log.w("ValsaLiaTunnel", "fleet: the engine reported an error on stop")
    }
    if (live === up) live = null
    engine.unprotect()
    rowLeft?.takeIf { it !== up.fd }?.close()
    rowLeft = up.fd
    rowLeftAlwaysOn = up.alwaysOn
    // The engine was already unprotected above, so closing this interface must not unprotect
    // again.
    rowLeftProtected = false
    Journal.say(
      "ValsaLiaTunnel",
      "fleet " + up.target.word +
        ": the AI walk had moved on from this node, every row of it silent \u2014 its session goes down, its interface held with no engine until the command at hand has its own \u2014 " +
        why + " engine=" + up.engine,
    )
  }

  /** Closes [rowLeft], if there is one; true when it closed one. */
  private fun closeRowLeft(): Boolean {
    val rowLeft = this.rowLeft ?: return false
    // Cleared before closing, so the field never names a closed interface.
    this.rowLeft = null
    rowLeft.close()
    // Unprotect only when the protection was taken for this interface and no live row still runs
    // on it.
    if (rowLeftProtected && live == null) engine.unprotect()
    rowLeftProtected = false
    rowLeftAlwaysOn = false
    Journal.say("ValsaLiaTunnel", "fleet AI: the interface of the node the walk had moved on from goes")
    return true
  }

  /** Writes the session's notes when they differ from the last ones written. */
  private fun writeNotes(session: AiSession, outcome: String? = null) {
    val walk = session.walk
    val notes = FleetAiSessionNotes.of(
      session.number, session.request, session.country, walk.asn, walk.table,
      walk.walked.keys, walk.here?.id, walk.ended, outcome,
    )
    // Identical notes are not written twice.
    if (notes == session.lastNotes) return
    session.lastNotes = notes
    try {
      aiNotes(notes)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.e("ValsaLiaTunnel", "fleet AI: the session's notes were not written (${e.javaClass.name})")
    }
  }

  private fun movingState(session: AiSession, plan: FleetPlan, notice: String? = null): TunnelState.Connecting {
    val server = servers(plan.serverID)
    val facts = plan.rows.firstOrNull()?.let { row ->
      FleetFacts(FleetSessionReport.Phase.Connecting, 1, plan.rows.size, row.protocolName, true)
    }
    val live = this.live
    return TunnelState.Connecting(
      TunnelTarget.Fleet(plan.serverID),
      server?.let { TunnelPlan.placeOf(it) } ?: "",
      server?.name ?: plan.node,
      session.since,
      if (live != null) live.alwaysOn else session.alwaysBefore,
      notice = notice,
      facts = facts,
    )
  }

  private fun waitingState(session: AiSession): TunnelState.Connecting {
    val live = this.live
    val alwaysOn = if (live != null) live.alwaysOn else session.alwaysBefore
    val waiting = try {
      waitingNode(session)
    } catch (e: Exception) {
      Log.e(
        "ValsaLiaTunnel",
        "fleet AI: the waiting session's node could not be named (${e.javaClass.name})",
      )
      null
    }
    val server = waiting?.first
    val plan = waiting?.second
    val row = plan?.rows?.firstOrNull()
    return if (server != null && plan != null && row != null) {
      TunnelState.Connecting(
        TunnelTarget.Fleet(server.id),
        TunnelPlan.placeOf(server),
        server.name,
        session.since,
        alwaysOn,
        facts = FleetFacts(FleetSessionReport.Phase.Connecting, 1, plan.rows.size, row.protocolName, true),
      )
    } else {
      // Without a node, the target is -1 and the place and name are empty.
      TunnelState.Connecting(
        TunnelTarget.Fleet(-1L),
        "",
        "",
        session.since,
        alwaysOn,
        facts = FleetFacts.AI_BEFORE_ITS_NODE,
      )
    }
  }

  /**
   * The node a waiting session shows: the session's kept pick, the live node or
   * the last working one, else the first node the session may walk; null when
   * that node has no plan with rows.
   */
  private fun waitingNode(session: AiSession): Pair<Server, FleetPlan>? {
    val walkable = sessionList(session).filter {
      FleetTable.walks(it, session.routing.asked, session.country)
    }
    // A failing lookup counts as no last working node.
    val working = try {
      lastWorking()
    } catch (e: Exception) {
      null
    }
    // The order of preference is the kept pick, the live node, then the last working one, each
    // only when walkable. Otherwise the first walkable node is used.
    val server = listOfNotNull(session.keptFirst, live?.serverID, working)
      .firstNotNullOfOrNull { id -> walkable.firstOrNull { it.id == id } }
      ?: walkable.firstOrNull()
      ?: return null
    val plan = FleetPlan.planned(server, session.choice, Roads.capabilities, null, null)
      .plan
      .getOrNull()
      ?.takeIf { it.rows.isNotEmpty() }
    return plan?.let { server to it }
  }

  private fun aiWord(session: AiSession, notice: String?): TunnelState? {
    session.moving?.let { return movingState(session, it, notice) }
    // A run that ended or belongs to another session has nothing to show.
    val run = fleetRun?.takeIf { it.ai === session && !it.ended } ?: return null
    run.driver.word.value?.let { word ->
      fleetState(run, word, notice)?.let { return it }
    }
    return TunnelState.Connecting(
      run.target, run.place, run.name, run.since, run.alwaysBefore,
      notice = notice,
    )
  }
}
