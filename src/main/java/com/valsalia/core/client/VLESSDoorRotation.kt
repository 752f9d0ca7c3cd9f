package com.valsalia.core.client

import com.valsalia.core.models.Server

/**
 * Which doors a race may open, across sweeps, and what each sweep cost.
 *
 * A door is marked spent when it did not open or when it measurably failed, so the next sweep
 * passes over it in favour of another node.
 *
 * When every vless-reality node is spent the ledger empties itself and the race takes the best
 * again, so rotation never leaves the list with nothing to offer. The ledger does not outlive a
 * network: a sweep against a different network id clears it first.
 */
internal class VLESSDoorRotation {

    /** What a sweep passes to the race, with the network and ledger generation it was made for. */
    data class Pick(val doors: List<Long>, val network: String, internal val generation: Int)

    /** The nodes the current network has marked spent. */
    var spent: Set<Long> = emptySet()
        private set

    var network: String? = null
        private set
    private var generation: Int = 0

    /** The doors for a sweep on [servers] against the network [on], with the ledger that produced them. */
    fun pick(servers: List<Server>, provenNodeIDs: Set<Long>, on: String): Pick {
        // Switching between two networks clears the ledger and moves the generation. Setting the
        // first network clears nothing.
        if (this.network != on) {
            if (this.network != null) forget()
            this.network = on
        }
        val rung = VLESSDoorPick.rungNodes(servers)
        // When every rung node is spent the ledger resets, so the skip set never covers them all.
        // The generation stays the same, so earlier picks still record.
        if (rung.isNotEmpty() && spent.containsAll(rung)) spent = emptySet()
        val doors = VLESSDoorPick.doors(servers, provenNodeIDs, spent)
        return Pick(doors = doors, network = on, generation = generation)
    }

    /**
     * Record what the race said, against [opened], the doors that came up. A door that did not open
     * or whose probe failed is spent; one whose probe succeeded is taken off the ledger.
     *
     * A door the race cancelled once another had won is charged nothing. A cancel with no winner
     * recorded is a race that failed everywhere at once, and such doors are spent.
     *
     * A sweep answering a network the ledger no longer describes reads nothing either way.
     */
    fun note(pick: Pick, opened: Set<Long>, facts: List<DoorProbeFact>, raceWon: Boolean) {
        // Picks made before a forget or a network change are ignored, because either one changes
        // generation or network.
        if (pick.generation != generation || pick.network != network) return
        val next = spent.toMutableSet()
        for (door in pick.doors) {
            if (door !in opened) {
                next.add(door)
                continue
            }
            // An opened door with no fact is left as it was.
            val fact = facts.firstOrNull { it.candidate.via?.nodeID == door } ?: continue
            if (fact.ok) next.remove(door)
            else if (!fact.cancelled || !raceWon) next.add(door)
        }
        spent = next
    }

    /** Drop every mark. The ledger does not outlive a network. */
    fun forget() {
        spent = emptySet()
        // Moving the generation voids every Pick still outstanding.
        generation++
    }
}
