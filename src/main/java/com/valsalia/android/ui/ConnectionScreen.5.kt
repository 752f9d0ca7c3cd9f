package com.valsalia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.valsalia.android.ui.brand.BrandWordmark
import com.valsalia.android.ui.brand.WordmarkSize
import com.valsalia.android.ui.brand.brandHeaderAir
import com.valsalia.core.logic.AccountPlan
import kotlin.ranges.coerceAtLeast

/**
 * The app header: the wordmark with the plan suffix, followed by the optional
 * home entry and the add and settings buttons.
 */
@Composable
private fun Header(
    shownPlan: String,
    onOpenSettings: () -> Unit,
    onOpenAdd: () -> Unit,
    homeEntry: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Layout(
        content = {
            Box(Modifier.brandHeaderAir(), contentAlignment = Alignment.TopStart) {
                BrandWordmark(WordmarkSize.TITLE, AccountPlan.wordmarkSuffix(shownPlan))
            }
            Row(
                Modifier.testTag("connection-header-glyphs"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The optional home entry comes before the add button in the glyph row, so its
                // width pushes glyphsStart left.
                if (homeEntry != null) homeEntry()
                IconButton(
                    onClick = onOpenAdd,
                    modifier = Modifier.testTag("add-button"),
                ) {
                    Icon(
                        imageVector = PhosphorIconsThin.Plus,
                        contentDescription = stringResource(SharedR.string.connections_add),
                        modifier = glyphMod,
                        tint = LocalReadable.current,
                    )
                }
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.testTag("settings-button"),
                ) {
                    Icon(
                        imageVector = PhosphorIconsThin.GearSix,
                        contentDescription = stringResource(SharedR.string.common_settings),
                        modifier = glyphMod,
                        tint = LocalReadable.current,
                    )
                }
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .testTag("connection-header"),
        measurePolicy = remember {
            // The policy is remembered without keys. This is safe because it reads only its
            // measure arguments.
            MeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // The wordmark is measured first because content order decides measurable indices:
                // 0 is the wordmark box and 1 is the glyph row. Reordering the content swaps them.
                val word = measurables[0].measure(loose)
                val glyphs = measurables[1].measure(loose)
                val width = constraints.maxWidth
                val height = maxOf(word.height, glyphs.height)
                // Glyphs sit at the end; the wordmark is centred unless that overlaps them.
                val glyphsStart = width - glyphs.width
                layout(width, height) {
                    // For bar 400, word 120 and glyphs 144, glyphsStart is 256. The centred start
                    // 140 would end at 260, so the word starts at 136 instead. Both children are
                    // centred vertically in the taller height.
                    word.place(headerWordStart(width, word.width, glyphsStart), (height - word.height) / 2)
                    glyphs.place(glyphsStart, (height - glyphs.height) / 2)
                }
            }
        },
    )
}

/**
 * The build line, inside a selection container so its text can be copied.
 */
@Composable
fun BuildLineOnScreen(modifier: Modifier = Modifier) {
    SelectionContainer(modifier) {
    }
}

/**
 * Pure header horizontal math. The wordmark stays centered in the bar unless its
 * centered slot would overlap the glyphs; then its end is clamped at the glyph
 * start, i.e. start = glyphsStart - word, and the start never goes below 0.
 */
internal fun headerWordStart(bar: Int, word: Int, glyphsStart: Int): Int =
    // Centering first; an overlap with the glyphs clamps the word end to the glyph start.
    minOf((bar - word) / 2, glyphsStart - word)
        .coerceAtLeast(0)
