package com.valsalia.core.logic

import com.valsalia.core.client.DoorRace
import com.valsalia.core.models.ExtensionDoorNote
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant

/**
 * What is shown about how the API door was found: one word, the road taken,
 * what it went through, and how long it took.
 */
data class CentralDoorFacts(
    val word: Word,
    val wordText: String,
    val road: String,
    val through: String,
    val timeLabel: String,
    val time: String,
    /** Which way is routed — said without words. */
    val glyph: Glyph,
    /**
     * The door being dialled: an ellipsis until there is one, the door as given
     * over VLESS, and otherwise the door joined with its port.
     */
    val appAddress: String,
    /** The extension's door address, or a dash when there is none. */
    val extensionAddress: String,
) {

    enum class Word { Reachable, Searching, NotReachable }

    enum class Glyph { Direct, ViaNode }

    companion object {
        const val dash = "—"
        const val ellipsis = "…"

        /**
         * @param answeredAt when the door answered. An answer at or before the finish
         *   of a race that heard from nobody does not outweigh that race.
         */
        fun build(
            door: String?,
            isDirect: Boolean,
            viaVLESS: Boolean,
            nodeLabel: String?,
            seconds: Double?,
            isChoosing: Boolean,
            race: DoorRace?,
            tried: Int? = null,
            of: Int? = null,
            port: Int? = null,
            answeredAt: Instant? = null,
            extensionDoor: ExtensionDoorNote? = null,
        ): CentralDoorFacts {
            val appAddress = when {
                // No door picked yet, so there is nothing to name.
                door == null -> ellipsis
                // A VLESS door is shown as given, with no port joined.
                viaVLESS -> door
                else -> ExtensionDoorNote.address(door, port)
            }
            val extensionAddress = extensionDoor?.address ?: dash

            // While a door is still being chosen, or none is known yet, this is a search.
            val searching = isChoosing || door == null
            // Checked before the race, so a finished race is never shown while a door is still
            // being chosen or none is known.
            if (searching) {
                // A count is shown only when both numbers are known and of is positive, so "0 of
                // 0" never appears.
                return CentralDoorFacts(
                    word = Word.Searching,
                    wordText = "Searching…",
                    road = "Trying doors",
                    through = (if (tried != null && of != null && of > 0) "$tried of $of tried" else ellipsis),
                    timeLabel = "Found in",
                    time = ellipsis,
                    glyph = Glyph.Direct,
                    appAddress = appAddress,
                    extensionAddress = extensionAddress,
                )
            }

            // A race that started doors and heard from none means there is no door,
            // unless an answer landed after the race finished.
            if (race != null && race.started > 0 && race.answered == 0 &&
                (answeredAt == null || !answeredAt.isAfter(race.finishedAt))) {
                // Started doors over every row in the race, e.g. "3 of 5". This local hides the of
                // parameter only within this branch.
                val of = "${race.started} of ${race.rows.size}"
                return CentralDoorFacts(
                    word = Word.NotReachable,
                    wordText = "Not reachable",
                    road = "None answered",
                    through = of,
                    timeLabel = "Gave up",
                    time = timeText(race.took),
                    glyph = Glyph.Direct,
                    appAddress = appAddress,
                    extensionAddress = extensionAddress,
                )
            }

            // Found in: how many seconds were spent looking for a door that could be reached.
            val time = seconds?.let { timeText(it) } ?: dash
            // Via VLESS the route counts as through a node even when isDirect is true.
            if (isDirect && !viaVLESS) {
                return CentralDoorFacts(
                    word = Word.Reachable,
                    wordText = "Reachable",
                    road = "Direct",
                    through = "api · HTTPS",
                    timeLabel = "Found in",
                    time = time,
                    glyph = Glyph.Direct,
                    appAddress = appAddress,
                    extensionAddress = extensionAddress,
                )
            }
            // Without a node label the node is named only as "a node".
            return CentralDoorFacts(
                word = Word.Reachable,
                wordText = "Reachable",
                road = if (viaVLESS) "Via node · VLESS" else "Via node · HTTPS",
                through = nodeLabel ?: "a node",
                timeLabel = "Found in",
                time = time,
                glyph = Glyph.ViaNode,
                appAddress = appAddress,
                extensionAddress = extensionAddress,
            )
        }

        /** Whole seconds from 10 s up, tenths below; NaN and infinities are named. */
        internal fun timeText(seconds: Double): String {
            // BigDecimal cannot hold NaN or an infinity and would throw, so these are named first.
            if (seconds.isNaN()) return "nan s"
            if (seconds.isInfinite()) return if (seconds > 0.0) "inf s" else "-inf s"
            // Rounding works on the double's exact binary value with ties to even: 12.5 gives
            // "12", 13.5 gives "14", 3.14 gives "3.1".
            val v = if (seconds >= 10) {
                BigDecimal(seconds).setScale(0, RoundingMode.HALF_EVEN).toPlainString()
            } else {
                BigDecimal(seconds).setScale(1, RoundingMode.HALF_EVEN).toPlainString()
            }
            return "$v s"
        }
    }
}
