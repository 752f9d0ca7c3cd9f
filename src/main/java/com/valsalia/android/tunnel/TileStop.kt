package com.valsalia.android.tunnel

import android.util.Log

/**
 * The Quick Settings tile's stop: the network's switch-off is handed to the
 * store's thread, and the stop runs once that write is over — or [waitMs] after
 * it was asked for, whichever comes first, so the tile never hangs behind the
 * store's thread.
 *
 * While the wait is open, [defer] holds commands that must run after the stop,
 * and [deferUntilWritten] holds commands until the tile's switch-off has been
 * written.
 */
class TileStop(
  private val post: (delayMs: Long, action: () -> Unit) -> Unit,
  private val work: (action: () -> Unit) -> Unit,
  private val waitMs: Long = WAIT_MS,
  private val log: (String) -> Unit = { Log.i(TAG, it) },
  /** The tile's own switch-offs, and what waits for them to be written. */
  private val writes: TileWrites = TileWrites(),
) {

  // Open while the wait is open; what may not run before the teardown waits
  // here and runs in order when the wait closes.
  private var held: MutableList<() -> Unit>? = null

  val waiting: Boolean get() = held != null

  /** One of the tile's switch-offs is writing. */
  val writing: Boolean get() = writes.writing

  /** The tile's own switch-offs begun — the writes [deferUntilWritten] waits for. */
  val begun: Long get() = writes.begun

  /**
   * Hand [switchOff] to the store's thread and run [stop] exactly once: when the
   * switch-off's write is over, or [waitMs] after this call, whichever comes
   * first. Whatever [defer] held runs right after [stop].
   */
  fun begin(switchOff: () -> Unit, stop: () -> Unit) {
    // Opening the wait. A second begin while a wait is open replaces the list, dropping what the
    // earlier wait held, and each stop drains only its own list.
    held?.clear()
    val mine = ArrayList<() -> Unit>()
    held = mine
    writes.begin()

    var done = false
    // The timeout and the end of the write both call this. Whichever comes first runs stop, and
    // the later one does nothing.
    val stopOnce = {
      if (!done) {
        done = true
        stop()
        // Runs after stop, so whatever defer held never runs before the teardown.
        release(mine)
      }
    }

    // The wait ends on its own — the tile must not hang behind the store's thread.
    post(waitMs) {
      if (!done) {
        log("the tile's stop: its switch-off still waits for the store's lock after ${waitMs} ms — " +
          "the stop goes now; the switch-off is written when the lock is let go")
      }
      stopOnce()
    }

    try {
      work {
        try {
          switchOff()
        } finally {
          // Landed or not, the write is over: the stop waits for this point,
          // and only for it.
          post(0) {
            stopOnce()
            writes.written()
          }
        }
      }
    } catch (e: RuntimeException) {
      // The store's thread refused the work: the stop goes now.
      log("the tile's stop: its switch-off could not be handed to the store's thread " +
        "(${e.javaClass.simpleName}) — the stop goes now")
      // A refused hand-off still calls written, so every begin is matched by exactly one written.
      post(0) {
        stopOnce()
        writes.written()
      }
    }
  }

  /**
   * Hold [command] until the wait closes, and run it right after the stop.
   * Returns false when no wait is open, and the caller runs it itself.
   */
  fun defer(command: () -> Unit): Boolean {
    val h = held ?: return false
    h.add(command)
    return true
  }

  /**
   * Hold [command] while one of the tile's switch-offs is being written, and run
   * it once that write is over. Returns whether it was held: false when nothing
   * is being written — see [TileWrites.deferUntilWritten].
   */
  fun deferUntilWritten(command: () -> Unit): Boolean = writes.deferUntilWritten(command)

  private fun release(queued: List<() -> Unit>) {
    // Cleared before the queue runs, so a held command that calls defer gets false and runs its
    // command itself.
    if (held === queued) held = null
    for (action in queued) action()
  }

  companion object {
    private const val TAG = "ValsaLiaTunnel"

    /** How long the stop waits for its switch-off before it goes anyway. */
    const val WAIT_MS = 3000L
  }
}
