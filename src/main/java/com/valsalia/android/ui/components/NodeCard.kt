package com.valsalia.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.opacity

import java.util.Locale

/**
 * Diameter of the round channel mark drawn by [RoundGlyph]; the glyph
 * inside it is 15dp.
 */
val NODE_MARK_SIZE: Dp = 32.dp

/**
 * The "live" green that active marks and the active node's hairline are
 * painted in, taken from the current [ZrPalette].
 */
val NODE_LIVE_GREEN: Color
    /**
     * This reads a composition local, so it can only be read during composition.
     */
    @Composable @ReadOnlyComposable get() = ZrPalette.current.green

/**
 * Alpha of the translucent ground under a way chip and a round glyph.
 */
internal const val CHIP_GROUND_ALPHA = 0.08f

/**
 * Alpha of a reported way chip's outline, lightened against the ink color.
 */
internal const val CHIP_OUTLINE_ALPHA = 0.6f

/**
 * The shared node row: a surface card with a soft drop shadow and a
 * hairline border whose width and colour come from [NodeCardEdge] — the
 * chosen node's hairline turns the accent, the active one green.
 *
 * This primitive owns only the row geometry and chosen-rung paint.
 * Clickability and row content stay with the caller through [gesture]
 * and [content].
 */
@Composable
fun NodeCard(
    isActive: Boolean,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    /** Caller-owned interaction, normally `clickable(...)` or `selectableGroup()`. */
    gesture: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(NodeCardEdge.corner)
    // Both flags go in together, and NodeCardEdge decides which state wins when both are set.
    val edge = NodeCardEdge.of(isActive = isActive, isSelected = isSelected)
    val cs = MaterialTheme.colorScheme
    // Order matters here. The shadow comes before the clip so it can draw outside the rounded
    // shape. The gesture follows the clip, which keeps its press feedback inside the corners. The
    // min height comes before the padding, so the 64dp includes the 11dp top and bottom padding,
    // leaving at least 42dp for the content.
    val modifier =
        modifier
            .dropShadow(
                shape,
                Shadow(
                    radius = 1.5.dp,
                    color = Color.Black.copy(alpha = 0.07f),
                    offset = DpOffset(0.dp, 1.dp),
                ),
            ).clip(shape)
            .background(cs.surface)
            .then(gesture)
            // A chosen node's hairline shifts to the accent, the active one
            // to the "live" green; a plain card keeps the quiet keyline.
            .border(
                width = edge.width,
                color = edge.color(cs.primary, cs.onSurface, NODE_LIVE_GREEN),
                shape = shape,
            ).heightIn(min = 64.dp)
            .padding(horizontal = 14.dp, vertical = 11.dp)
    // Each child of the caller's content is spaced 12dp apart and centred vertically within the
    // 64dp minimum.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The short status mark of a node row, as given by [NodeCardMarks]; renders
 * nothing when there is no mark. Active marks are green, others take the
 * primary colour.
 */
@Composable
fun NodeCardMark(
    isActive: Boolean,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    tunnelMs: Int? = null,
) {
    // When NodeCardMarks gives no mark, this returns before emitting anything, so the caller's row
    // gets no empty slot.
    val mark = NodeCardMarks.of(isActive, isSelected, tunnelMs) ?: return
    Text(
        text = mark,
        modifier = modifier,
        color = if (isActive) NODE_LIVE_GREEN else MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 13.sp,
        maxLines = 1,
        // Tabular figures keep changing numbers from shifting the layout.
        style = TextStyle(fontFeatureSettings = "tnum"),
    )
}

/**
 * The 32dp round channel mark every node surface leads with: a translucent
 * circle carrying the glyph in [tint], hidden from accessibility.
 */
@Composable
fun RoundGlyph(
    glyph: Int,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .size(NODE_MARK_SIZE)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = CHIP_GROUND_ALPHA))
                .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The null description leaves the glyph decorative, matching the cleared semantics on the
        // circle around it.
        Glyph(id = glyph, contentDescription = null, modifier = Modifier.size(15.dp), tint = tint)
    }
}

/**
 * The caps short way-name chip a node surface carries.
 *
 * A plain chip's ink label rests on a translucent ground with no keyline.
 * A [reported] way's chip drops the ground and instead draws a keyline of
 * the ink at [CHIP_OUTLINE_ALPHA].
 */
@Composable
fun WayChip(
    name: String,
    modifier: Modifier = Modifier,
    reported: Boolean = false,
) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // This is the same translucent ground RoundGlyph paints, so chips and glyph circles match.
    val ground = MaterialTheme.colorScheme.onSurface.copy(alpha = CHIP_GROUND_ALPHA)
    val chip = RoundedCornerShape(4.dp)
    // Locale.ROOT keeps the upper-casing the same on every device, whatever the user's locale.
    // Both the ground and the outline stay in the chain in every case, and one of them is
    // transparent.
    Text(
        text = wayChipLabel(name),
        modifier =
            modifier
                .background(if (reported) Color.Transparent else ground, chip)
                .border(
                    width = 1.dp,
                    color = if (reported) wayChipOutline(ink) else Color.Transparent,
                    shape = chip,
                ).padding(horizontal = 5.dp, vertical = 2.dp),
        color = ink,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.3.sp,
        lineHeight = 12.sp,
        softWrap = false,
        maxLines = 1,
    )
}

/** The label a [WayChip] shows: the way name in upper case. */
fun wayChipLabel(name: String): String = name.uppercase(Locale.ROOT)

/** The outline colour of a reported [WayChip], derived from its ink. */
fun wayChipOutline(ink: Color): Color = ink.opacity(CHIP_OUTLINE_ALPHA)
