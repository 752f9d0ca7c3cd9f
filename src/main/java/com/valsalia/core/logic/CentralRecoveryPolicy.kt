package com.valsalia.core.logic

import com.valsalia.core.client.CentralRoad
import com.valsalia.core.client.CentralSession
import com.valsalia.core.client.WireFailureOrigin

import java.time.Instant

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Whether an event earns a fresh pool, a race of the doors Central answers on, or both.
 */
object CentralRecoveryPolicy {
    /**
     * The two flags are independent: a decision may renew the pool, race the doors, both or
     * neither.
     */
    data class Decision(val renewPool: Boolean, val raceDoors: Boolean, val reason: String) {
        val recover: Boolean get() = renewPool || raceDoors
    }

    /**
     * After a wire failure, tries a fresh pool first and races the doors only when a call
     * on that fresh pool fails too.
     */
    data class FreshPoolFirst(var tried: CentralRoad? = null) {
        fun apply(
            decision: Decision,
            trigger: Trigger,
            failedOn: WireFailureOrigin?,
        ): Decision {
            val stamped = failedOn?.road
            // Only a WireFailure decision that both renews and races is split here. A silent door,
            // a road change or a decision with a single action passes through unchanged.
            if (trigger !is Trigger.WireFailure || !decision.renewPool || !decision.raceDoors) {
                // Once the doors are raced, the remembered road is no longer needed.
                if (decision.raceDoors) forget()
                return decision
            }
            val remembered = tried
            // A failure on a newer pool of the same door means the fresh pool did not help.
            if (remembered != null && stamped != null && stamped.door == remembered.door &&
                stamped.pool > remembered.pool
            ) {
                forget()
                return decision.copy(
                    raceDoors = true,
                    reason = "${decision.reason}; a call on the fresh pool failed too — racing the doors",
                )
            }
            // The first pool tried on a door is kept, so a later failure on any newer pool of that
            // door is measured against it. A failure with no road stamped leaves the memory as it
            // is and still holds the race back.
            if (stamped != null && remembered?.door != stamped.door) tried = stamped
            return decision.copy(
                raceDoors = false,
                reason = "${decision.reason}; a fresh pool first — the doors are raced if a call on it fails too",
            )
        }

        /**
         * Drops the remembered road once an answer came on a newer pool of the same door.
         */
        fun noteAnswer(origin: WireFailureOrigin) {
            val remembered = tried ?: return
            val stamped = origin.road ?: return
            // An answer on the same or an older pool keeps the memory.
            if (stamped.door == remembered.door && stamped.pool > remembered.pool) forget()
        }

        fun forget() {
            tried = null
        }
    }

    /**
     * The last pool this engine built, on which road, and when it was last heard on.
     */
    class PoolSilence {
        var road: CentralRoad? = null
            private set

        var since: Instant? = null
            private set

        fun madePool(
            road: CentralRoad?,
            at: Instant,
        ) {
            this.road = road
            since = at
        }

        /** An answer on the pool's own road restarts the count. */
        fun heard(
            on: CentralRoad?,
            at: Instant,
        ) {
            // A null road on either side never restarts the count, so a pool built with no road is
            // never heard on.
            if (on == null || on != road) return
            since = at
        }

        /** Whether the pool went unheard longer than [trusted], or the clock went back. */
        fun pressReplaces(at: Instant): Boolean {
            val built = since ?: return false
            val duration = java.time.Duration.between(built, at)
            // The seconds part can be negative while the nanos stay positive. For example, half a
            // second back is -1 s plus 500,000,000 ns, which sums to -0.5 s.
            val age = duration.seconds.toDuration(DurationUnit.SECONDS) + duration.nano.toDuration(DurationUnit.NANOSECONDS)
            // At exactly 120 s unheard the pool is still trusted.
            return age.isNegative() || age > trusted
        }

        override fun equals(other: Any?): Boolean =
            other is PoolSilence && road == other.road && since == other.since

        override fun hashCode(): Int = (road?.hashCode() ?: 0) * 31 + (since?.hashCode() ?: 0)

        companion object {
            /** How long a pool is trusted without being heard on. */
            val trusted: Duration = 120.toDuration(DurationUnit.SECONDS)
        }
    }

    // How soon after the last race a wire failure may race the doors again.
    val failureCooldown: Duration = 60.toDuration(DurationUnit.SECONDS)

    // How soon after the last race a silent door may race the doors again.
    val silentDoorCooldown: Duration = 15.toDuration(DurationUnit.SECONDS)

    // A pool younger than one request timeout is not renewed again.
    val poolCooldown: Duration get() = CentralSession.requestTimeout

    private fun Instant.since(other: Instant): Duration {
        val duration = java.time.Duration.between(other, this)
        return duration.seconds.toDuration(DurationUnit.SECONDS) + duration.nano.toDuration(DurationUnit.NANOSECONDS)
    }

    fun decide(
        trigger: Trigger,
        now: Instant,
        lastRecovery: Instant?,
        raceInFlight: Boolean,
        network: String,
        tunnelSettling: Boolean = false,
        lastPoolRenewal: Instant? = null,
        onAPool: Boolean = true,
    ): Decision {
        // A failure on the wire soon after the last pool renewal does not earn another one.
        val scarred = (trigger is Trigger.WireFailure || trigger is Trigger.DoorWentSilent)
        // A road change always allows a renewal. A wire failure or a silent door waits one request
        // timeout after the last renewal, and a clock that went back lifts the wait.
        val poolAdequate =
            !scarred ||
                lastPoolRenewal == null || now.since(lastPoolRenewal).let { it.isNegative() || it >= poolCooldown }
        // This is checked ahead of every trigger, so nothing is renewed or raced while the network
        // is unknown.
        if (network == "unknown") return Decision(false, false, "no network to choose a door on")

        if (trigger is Trigger.RoadChanged) {
            val from = trigger.from
            val to = trigger.to
            if (from == "unknown" || to == "unknown") return Decision(false, false, "the road is not known on both sides")
            if (from == to) return Decision(false, false, "the road did not change")
            val story = "the road changed from $from to $to"
            // Settling or a running race holds the doors back, but the pool may still be renewed.
            if (tunnelSettling) {
                return poolOrNot(onAPool, poolAdequate, false, "$story while the tunnel was settling — no verdict about the doors")
            }
            if (raceInFlight) return poolOrNot(onAPool, poolAdequate, false, "$story; a race is already running")
            return poolOrNot(onAPool, poolAdequate, true, story)
        }

        val silence = trigger is Trigger.DoorWentSilent
        val story =
            if (silence) {
                "the door took a call to Central and answered nothing"
            } else {
                "a call to Central failed on the wire"
            }
        if (tunnelSettling) {
            return poolOrNot(onAPool, poolAdequate, false, "$story while the tunnel was settling — no verdict about the doors")
        }
        if (raceInFlight) return poolOrNot(onAPool, poolAdequate, false, "$story; a race is already running")
        if (lastRecovery != null) {
            val elapsed = now.since(lastRecovery)
            val cooldown = if (silence) silentDoorCooldown else failureCooldown
            // A clock that went back skips the cooldown. At exactly the cooldown the doors are
            // raced.
            if (!elapsed.isNegative() && elapsed < cooldown) {
                return poolOrNot(
                    onAPool,
                    poolAdequate,
                    false,
                    "$story; the doors were raced ${elapsed.inWholeSeconds} s ago",
                )
            }
        }
        return poolOrNot(onAPool, poolAdequate, true, story)
    }

    private fun poolOrNot(
        onAPool: Boolean,
        poolAdequate: Boolean,
        renew: Boolean,
        story: String,
    ): Decision {
        // Off a pool there is no pool to renew.
        if (!onAPool) return Decision(false, renew, story)

        // The race flag passes through unchanged; only the renewal depends on the pool's age.
        return Decision(poolAdequate, renew, if (!poolAdequate) "$story; the pool is a moment old" else story)
    }

    sealed interface Trigger {
        /**
         * A silent door counts as a wire failure here.
         */
        val isWireFailure: Boolean
            get() =
                when (this) {
                    is WireFailure, is DoorWentSilent -> true
                    is RoadChanged -> false
                }

        /** A call to Central failed on the wire. */
        data object WireFailure : Trigger

        /** A door took a call to Central and answered nothing. */
        data object DoorWentSilent : Trigger

        /** The physical road changed under the tunnel. */
        data class RoadChanged(val from: String, val to: String) : Trigger
    }
}
