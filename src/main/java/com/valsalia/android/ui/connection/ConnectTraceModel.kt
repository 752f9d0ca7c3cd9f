package com.valsalia.android.ui.connection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.core.logic.ConnectTrace
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Builds the [ConnectTrace] for the tunnel the user last pressed Connect on.
 *
 * A trace starts when Connect is pressed, then follows tunnel state reported
 * for that press and finishes on connect, error, disconnect or stop.
 *
 * UI state lives as a normal MutableState so Compose observes [trace] directly.
 */
class ConnectTraceModel(
  val clock: () -> Long = System::currentTimeMillis,
  private val timer: TraceTimer = TraceTimer.Main,
) {
  /** The recorded stages for the active connection. */
  var trace: ConnectTrace by mutableStateOf(ConnectTrace())
    private set

  /** The target of the current press; null while idle. */
  private var pressed: TunnelTarget? = null

  /**
   * Press token passed to [notePressed]; only states carrying the same token
   * advance the trace. 0 while idle.
   */
  private var token: Long = 0L

  /** When the current connection attempt was pressed; null while idle/finished. */
  private var pressedAt: Long? = null

  /** The pressed tunnel's link, if one was handed over with the press. */
  private var line: TunnelLink? = null

  /**
   * The current listening run on [line]. Listening is limited: if nothing
   * finishes the trace within [EARS_LIMIT], the trace stops listening.
   */
  private var ears: Ear? = null
  private var time: AutoCloseable? = null

  /** Record the press and start a fresh trace. */
  fun notePressed(
    target: TunnelTarget?,
    at: Long,
    link: TunnelLink? = null,
    press: Long = at,
  ) {
    pressed = target
    pressedAt = at
    token = press
    val name = if (target is TunnelTarget.Home) "Connecting" else "Preparing tunnel"
    trace = ConnectTrace().begin(name, Instant.ofEpochMilli(at))
    line = link
    // Close the previous press's timer so it cannot cut the new press short.
    time?.close()
    // The timeout runs only when there is a link to listen to or a run already listening. Each
    // press restarts the full EARS_LIMIT.
    time = if (link == null && ears == null) {
      null
    } else {
      timer.after(EARS_LIMIT, ::timeUp)
    }
  }

  /** Report model state when an event changes it. [press] is its press token. */
  fun noteTunnelState(state: TunnelState, press: Long = 0L) {
    take(state, press)
  }

  /** Report that the user stopped the connection; finishes a running trace. */
  fun noteStopped(at: Long) {
    // Without a running trace there is nothing to finish, and a finished trace is kept.
    if (pressedAt == null) return
    over(trace.finish(heardAt(at), null))
  }

  /**
   * Report that the card's ViewModel is gone, so the trace listens to the
   * pressed tunnel's link itself. Only the link recorded with the press is
   * listened to.
   */
  fun noteViewModelGone(link: TunnelLink?) {
    if (link == null || link !== line || ears != null) return
    listen(link)
  }

  private fun listen(link: TunnelLink) {
    val ear = Ear()
    ears = ear
    val handle = link.subscribeWords(
      onWord = { state, press -> hear(ear, state, press) },
      onLost = { letGo(ear) },
    )
    // If this run was replaced or stopped during the subscribe call, for example by a close
    // reported at once, stopListening never saw this handle, so it is closed here.
    if (ears !== ear) {
      handle.close()
    } else {
      ear.handle = handle
    }
  }

  private fun hear(ear: Ear, state: TunnelState, press: Long) {
    // Callbacks from a replaced or stopped run must not move the trace.
    if (ears !== ear) return
    take(state, press)
  }

  private fun letGo(ear: Ear) {
    if (ears !== ear) return
    stopListening()
  }

  /** The listening time ran out. */
  private fun timeUp() {
    // The timer has already fired, so drop it rather than have stopListening close it.
    time = null
    stopListening()
  }

  /**
   * Advance the trace from a state reported for the current press. A refusal
   * notice finishes the trace as failed; otherwise only states for the pressed
   * target move it on.
   */
  private fun take(state: TunnelState, press: Long) {
    // Without a live press there is nothing to trace.
    val since = pressedAt ?: return
    // 0 means "no token"; states from other presses are ignored.
    if (press == 0L || press != token) return
    val now = heardAt(clock())
    refusal(state, since)?.let { note ->
      over(trace.finish(now, note, true))
      return
    }
    when (state) {
      is TunnelState.Connecting -> {
        // A Home press already begins with "Connecting", so it gets no extra step.
        if (mine(state.target) && pressed !is TunnelTarget.Home) {
          val last = trace.steps.lastOrNull()?.name
          // Repeated Connecting states must not add duplicate steps.
          if (last != "Starting tunnel") {
            trace = trace.begin("Starting tunnel", now)
          }
        }
      }
      is TunnelState.Connected -> {
        if (mine(state.target)) {
          over(trace.finish(now, state.name))
        }
      }
      is TunnelState.Error -> {
        // An error naming another tunnel is not this trace's.
        val their = state.target
        if (their != null && !mine(their)) return
        over(trace.finish(now, state.text, true))
      }
      // A non-blank reason finishes the trace as failed.
      is TunnelState.Disconnected -> {
        val their = state.reason
        // A blank reason counts as a plain disconnect, not a failure.
        val text = their?.takeIf { it.isNotBlank() }
        over(trace.finish(now, text, text != null))
      }
    }
  }

  /** [heardMs] as an instant, never before the start of the trace's last step. */
  private fun heardAt(heardMs: Long): Instant {
    // For example, if the last step started at 1000 and the event is heard at 900, the result is
    // 1000.
    val last = trace.steps.lastOrNull()?.startedAt?.toEpochMilli() ?: heardMs
    // Clamp so durations never run backwards.
    return Instant.ofEpochMilli(maxOf(heardMs, last))
  }

  /** Forget everything. */
  fun clear() {
    trace = ConnectTrace()
    pressedAt = null
    token = 0L
    pressed = null
    stopListening()
  }

  private fun stopListening() {
    // Dropping the link means a later noteViewModelGone for it starts no new run.
    line = null
    time?.close()
    time = null
    // Clear ears before closing the handle, so an onClose fired during close finds ears !== ear
    // and letGo does nothing.
    ears?.let {
      ears = null
      it.handle?.close()
    }
  }

  private fun mine(target: TunnelTarget): Boolean {
    // With no pressed target, only Fleet targets count as this trace's.
    return pressed?.let { it == target } ?: (target is TunnelTarget.Fleet)
  }

  /**
   * The notice of a Connected or Connecting state that refuses this trace, or
   * null. Without a pressed target a notice counts only if the state is older
   * than the press; with one, a state for the pressed target since the press
   * is not a refusal.
   */
  private fun refusal(state: TunnelState, at: Long): String? {
    val note = noticeOf(state) ?: return null
    val named = when (state) {
      is TunnelState.Connected -> state.target
      is TunnelState.Connecting -> state.target
      else -> return null
    }
    val press = pressed
    // For example, with the press at 1000, a notice on a state since 900 refuses the trace, and
    // one since 1000 does not.
    if (press == null) return note.takeIf { state.since < at }
    if (named == press && state.since >= at) return null
    return note
  }

  private fun over(finished: ConnectTrace) {
    trace = finished
    // A null pressedAt makes take ignore later states until the next press.
    pressedAt = null
    stopListening()
  }

  /** One listening run; only the current run may act on the model. */
  private class Ear {
    var handle: AutoCloseable? = null
  }

  companion object {
    /** How long the trace keeps listening to a link. */
    val EARS_LIMIT: Duration = 2.minutes

    /** The notice carried by a Connected or Connecting state. */
    private fun noticeOf(state: TunnelState): String? = when (state) {
      is TunnelState.Connected -> state.notice
      is TunnelState.Connecting -> state.notice
      else -> null
    }

    /** Process-wide instance. */
    val process: ConnectTraceModel = ConnectTraceModel()
  }
}
