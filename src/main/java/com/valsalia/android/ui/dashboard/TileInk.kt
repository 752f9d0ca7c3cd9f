package com.valsalia.android.ui.dashboard

import androidx.compose.ui.graphics.Color

import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.CentralDoorFacts

/**
 * The ink on a status tile, resolved from the palette instead of taken as a
 * literal, so a colour answers to the active theme like everything else does.
 */
object TileInk {
    /** A tile's title. */
    fun title(t: TilePalette): Color = t.secondary

    /** A tile's glyph: quieter than the title. */
    fun glyph(t: TilePalette): Color = t.tertiary

    /** The spinner while a tile resolves. */
    fun spinner(t: TilePalette): Color = t.secondary

    /**
     * A word the API door says.
     *
     * Reachable is plain label ink and Searching is tertiary ink, which leaves
     * red for NotReachable as the one escalation.
     */
    fun apiWord(word: CentralDoorFacts.Word, t: TilePalette): Color = when (word) {
        // The when has no else, so a new Word will not compile until it is given an ink here.
        CentralDoorFacts.Word.Reachable -> t.label
        CentralDoorFacts.Word.Searching -> t.tertiary
        // This is the only red a tile word takes, so it stands out as the one escalation.
        CentralDoorFacts.Word.NotReachable -> t.red
    }

    /** The faint ink the stats tile counts against, so it reads as a scale and not as data. */
    fun faint(t: TilePalette): Color = t.tertiary
}
