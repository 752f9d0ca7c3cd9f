package com.valsalia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.components.flaggedText
import com.valsalia.android.ui.theme.ZrPalette

// Invisible and left out of the semantics tree; used for text that only reserves space.
private val HIDDEN_TEXT = Modifier.alpha(0f).clearAndSetSemantics { }

private val HERO_WORD_SIZE = 26.sp

/**
 * Negative tracking pulls the headline's letters 0.4 sp closer together.
 */
private val HERO_TRACKING = (-0.4).sp

private val HERO_LINE_SIZE = 16.sp

/**
 * Headline, clock, place, detail and warning, centred in one column. When [shown] is false every
 * piece is still laid out, but invisibly and without semantics or test tags.
 */
@Composable
private fun StatusBlock(words: HeroWords, shown: Boolean = true) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Chooses each piece's modifier. When hidden, every piece, the headline included, gets
    // HIDDEN_TEXT instead of its test tag, so nothing in a hidden block can be found by tag.
    val tag: (String) -> Modifier =
        if (shown) {
            // Remembered so recompositions reuse one lambda; each branch keeps its own remembered
            // slot.
            remember { { tag: String -> Modifier.testTag(tag) } }
        } else {
            remember { { _: String -> HIDDEN_TEXT } }
        }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = words.headline,
            modifier = tag("status"),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = HERO_WORD_SIZE,
            fontWeight = FontWeight.Bold,
            letterSpacing = HERO_TRACKING,
            textAlign = TextAlign.Center,
        )
        Box(contentAlignment = Alignment.Center) {
            // Reserves the clock's space whether or not a clock is showing.
            Text("0:00", HIDDEN_TEXT, style = heroClockStyle())
            // The box is at least as wide and tall as "0:00"; a longer clock widens it.
            words.clock?.let {
                Text(it, tag("status-clock"), color = muted, style = heroClockStyle())
            }
        }
        HeroRow(words.place, 1, tag("status-place"), muted)
        // The placeholder reserves only one line, so a detail that wraps to two lines makes the
        // block taller.
        HeroRow(words.detail, 2, tag("status-detail"), muted)
        // Unlike the clock and the rows, the warning reserves no space, so the block grows taller
        // when one appears.
        words.warning?.let {
            Text(
                text = it,
                modifier = tag("status-warning"),
                color = ZrPalette.current.orange,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
}

/**
 * One centred row of [label] with inline flags from [flaggedText], cut to [maxLines] lines with an
 * ellipsis. A hidden one-line blank keeps the row's height when [label] is empty.
 */
@Composable
private fun HeroRow(label: String, maxLines: Int, modifier: Modifier, color: Color) {
    Box(contentAlignment = Alignment.Center) {
        Text(" ", HIDDEN_TEXT, fontSize = HERO_LINE_SIZE, maxLines = 1)
        if (label.isNotEmpty()) {
            val line = flaggedText(label, HERO_LINE_SIZE)
            Text(
                text = line.text,
                modifier = modifier,
                color = color,
                fontSize = HERO_LINE_SIZE,
                textAlign = TextAlign.Center,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                inlineContent = line.inline,
            )
        }
    }
}
