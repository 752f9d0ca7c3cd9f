package com.valsalia.android.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Lays out the header: the word (first child) and the glyph row (second child) on one line,
 * the glyphs at the end and the word in the width they leave over.
 */
private object HeaderMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Glyphs are measured first so the word can be limited to the width they leave.
        val glyphs = measurables[1].measure(loose)
        // With a 300 px max and 80 px of glyphs, the word gets at most 220 px; negative room
        // becomes 0.
        val word = measurables[0].measure(
            loose.copy(
                maxWidth = if (constraints.hasBoundedWidth) {
                    (constraints.maxWidth - glyphs.width).coerceAtLeast(0)
                } else {
                    Constraints.Infinity
                },
            ),
        )
        // A bounded width always takes the full max, pushing the glyphs to the end edge; an
        // unbounded one hugs both children.
        val width = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            word.width + glyphs.width
        }
        // Taller of the two children, kept within the incoming height bounds.
        val height = maxOf(word.height, glyphs.height)
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(width, height) {
            val roomForWord = width - glyphs.width
            word.placeRelative(
                headerWordStart(width, word.width, roomForWord),
                (height - word.height) / 2,
            )
            // Starting at the word's leftover room makes the glyphs end exactly at the layout's
            // edge.
            glyphs.placeRelative(roomForWord, (height - glyphs.height) / 2)
        }
    }
}
