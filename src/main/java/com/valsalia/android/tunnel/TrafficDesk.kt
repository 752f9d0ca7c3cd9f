package com.valsalia.android.tunnel

/**
 * Answers the question about the running session's counters: no session when
 * nothing is running, [Unanswered.Failed] when the reading cannot be read, and
 * the session's counters otherwise.
 *
 * Creates no thread of its own; it reads on its caller's thread.
 */

internal class TrafficDesk(
  private val taps: SessionTaps,
  /** A wall clock's milliseconds. */
  private val wallMs: () -> Long,
) {

  fun counters(): CountersAnswer {
    // A null reading means no session is running.
    val running = taps.countersReading() ?: return CountersAnswer.Unavailable(Unanswered.NoSession)
    // A reading without text is no running session.
    if (running.text.isNullOrEmpty()) return CountersAnswer.Unavailable(Unanswered.NoSession)
    // A reading that cannot be parsed is Failed, not NoSession. The wall time is taken when the
    // reading is parsed.
    val read = SessionCounters.read(running.engine, running.text, wallMs())
      ?: return CountersAnswer.Unavailable(Unanswered.Failed)
    return CountersAnswer.Counted(read)
  }
}
