package com.valsalia.android.tunnel

import java.util.concurrent.atomic.AtomicReference

/**
 * The walk's end state: Standing until put down or failed. [putDown] only moves from Standing,
 * while [fail] always wins.
 */
class FleetWalkEnd {
    enum class Look {
        Standing,
        PutDown,
        Failing;

        val ended: Boolean get() = this != Standing
    }

    private val state = AtomicReference(Look.Standing)

    fun look(): Look = state.get()
    /**
     * This has no effect once the state is PutDown or Failing.
     */
    fun putDown() { state.compareAndSet(Look.Standing, Look.PutDown) }

    fun fail() {
        // This is a plain set, so it overrides PutDown whichever call comes first.
        state.set(Look.Failing)
    }

    override fun toString(): String = "FleetWalkEnd(${look()})"
}
