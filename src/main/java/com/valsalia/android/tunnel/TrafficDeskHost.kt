package com.valsalia.android.tunnel

import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Hosts the [TrafficDesk] and runs its question for the messenger's askers and
 * for local callers alike, so there is exactly one way a session is read.
 *
 * The reads run in here — one worker, one at a time — and every way a read can
 * go wrong that is answerable becomes a [Unanswered.Failed] answer rather than a
 * dead worker.
 */

internal class TrafficDeskHost(
  taps: SessionTaps,
  /** The worker the reads run on. */
  private val executor: ExecutorService = newExecutor(),
) : AutoCloseable {

  /**
   * Wall-clock time, not elapsed time.
   */
  private val desk = TrafficDesk(taps, System::currentTimeMillis)

  /** Take the message if it is a counters question (what 7) and answer it on the
   *  worker. False for any other message.
   *
   *  A question with no sender is taken but not answered, and so is one the
   *  worker has no room for. */
  fun onMessage(msg: Message): Boolean {
    if (msg.what != TunnelMessenger.MSG_COUNTERS) return false
    // Without replyTo there is no one to answer. The message is still claimed, so no other handler
    // takes it.
    val reply: Messenger = msg.replyTo ?: return true
    // replyTo and arg1 are copied on the caller's thread, because the Looper recycles the message
    // once handling returns.
    val question = msg.arg1
    try {
      executor.execute {
        // A thrown read still gets an answer.
        val answer = try {
          TunnelMessenger.countersAnswer(question, desk.counters())
        } catch (e: Throwable) {
          // Other errors, such as StackOverflowError, are rethrown and are not answered as Failed.
          if (!answerable(e)) throw e
          Log.e("ValsaLiaTunnel", "session counters: a question failed unexpectedly (${e.javaClass.name})")
          TunnelMessenger.countersAnswer(question, CountersAnswer.Unavailable(Unanswered.Failed))
        }
        // A gone asker is a gone question.
        try {
          reply.send(answer)
        } catch (e: RemoteException) {
          Log.w("ValsaLiaTunnel", "session counters: an answer did not reach the asker (${e.javaClass.simpleName})")
        }
      }
    } catch (e: RejectedExecutionException) {
      // No room for the question, or the host is closed: it goes unanswered.
    }
    return true
  }

  /** Ask without waiting; [answer] runs later on the host's worker, with null
   *  when there are no counters. A question the worker has no room for is
   *  dropped. */
  fun ask(answer: (SessionCounters?) -> Unit) {
    try {
      executor.execute {
        // A throw inside the worker would end it.
        val counters = try {
          (desk.counters() as? CountersAnswer.Counted)?.counters
        } catch (e: Throwable) {
          if (!answerable(e)) throw e
          Log.e("ValsaLiaTunnel", "session counters: the notice's question failed unexpectedly (${e.javaClass.name})")
          null
        }
        // This runs outside the try, so a throw from answer itself is not turned into null.
        answer(counters)
      }
    } catch (e: RejectedExecutionException) {
      // No room for the question, or the host is closed: it is dropped.
    }
  }

  /** What is answered rather than rethrown: exceptions, link errors and running
   *  out of memory. */
  private fun answerable(e: Throwable): Boolean =
    e is Exception || e is LinkageError || e is OutOfMemoryError

  /** Stop reading. Queued asks are dropped; a read in flight finishes alone. */
  override fun close() {
    // This discards queued tasks and interrupts a running read. Later execute calls are rejected,
    // and onMessage and ask swallow that.
    executor.shutdownNow()
  }

  companion object {
    /**
     * The queue is unbounded, so with this executor a question is rejected only after close. The
     * daemon thread does not hold the process open.
     */
    fun newExecutor(): ExecutorService =
      ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { task -> Thread(task, "zr-tunnel-traffic").apply { isDaemon = true } }
      )
  }
}
