package com.valsalia.android.tunnel

/**
 * The tile's own switch-offs: how many are writing, how many were begun, and what
 * waits for them to be written.
 */
class TileWrites {
  /**
   * Begins minus writtens.
   */
  private var unwritten = 0
  private val afterWrite = mutableListOf<() -> Unit>()

  val writing: Boolean get() = unwritten > 0

  /** Started writes — they only count up. */
  var begun: Long = 0
    private set

  fun begin() {
    begun++
    unwritten++
  }

  fun written() {
    // Flushes only when the last write in flight is over. With two begins, the first written
    // leaves 1, and nothing runs yet.
    if (--unwritten <= 0) {
      // In arrival order.
      val queued = afterWrite.toList()
      afterWrite.clear()
      for (action in queued) action()
    }
  }

  /** Holds [command] until the writes in flight are written; false when none is
   *  writing. */
  fun deferUntilWritten(command: () -> Unit): Boolean {
    if (unwritten == 0) return false
    afterWrite.add(command)
    return true
  }
}
