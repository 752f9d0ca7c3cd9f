package com.valsalia.android.tunnel

/**
 * Receives the service's own replies.
 */
interface TunnelHost {

  /**
   * The one publish every implementer must write. The overloads fall back to it, dropping press
   * and then generation.
   */
  fun publish(state: TunnelState)

  /** Publish carrying the generation the state belongs to. */
  fun publish(state: TunnelState, generation: Long) = publish(state)

  /** Publish carrying the generation and the press the state answers. */
  fun publish(state: TunnelState, generation: Long, press: Long) = publish(state, generation)

  /** Tells the same state again; publishes it by default. */
  fun retell(state: TunnelState, generation: Long, press: Long) = publish(state, generation, press)

  fun holdTaken(why: String) {}

  fun pressTaken(holdGeneration: Long) {}

  fun homeSession(up: Boolean) {}

  /** The callback for an interface asked at [address]; ignores the answer by default. */
  fun interfaceAsked(address: String): (Boolean) -> Unit = { }

  fun sweepSession(up: Boolean) {}

  fun unreachable(target: TunnelTarget.Home) {}

  /**
   * Has no default, so every host must supply it.
   */
  fun settled()
}
