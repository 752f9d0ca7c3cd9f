@file:JvmName("BrandWordmarkKt")

package com.valsalia.android.ui.brand

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.ZrPalette

/** Letter-spacing applied across the whole wordmark. */
val WORDMARK_KERNING = (-0.5).sp

/**
 * Adds [BRAND_HEADER_AIR_SIDE] on the left and right and [BRAND_HEADER_AIR_EDGE]
 * above and below the content, within the incoming constraints, and centres
 * the content in the result.
 */
fun Modifier.brandHeaderAir() = layout { measurable, constraints ->
    val sidePx = BRAND_HEADER_AIR_SIDE.roundToPx()
    val edgePx = BRAND_HEADER_AIR_EDGE.roundToPx()
    // The content gets the full incoming constraints, so it may claim space the air would have
    // used.
    val placeable = measurable.measure(constraints)
    // The air is clamped first. For example, a 100px child with 12px sides (126px) under a 110px
    // max ends up 110px wide with a 5px offset.
    val width = (placeable.width + sidePx * 2).coerceIn(constraints.minWidth, constraints.maxWidth)
    val height = (placeable.height + edgePx * 2).coerceIn(constraints.minHeight, constraints.maxHeight)
    // Integer halving puts any odd leftover pixel on the end or bottom side.
    layout(width, height) { placeable.placeRelative((width - placeable.width) / 2, (height - placeable.height) / 2) }
}

private val BRAND_HEADER_AIR_SIDE = 6.dp
private val BRAND_HEADER_AIR_EDGE = 2.dp

/**
 * The wordmark as a three-tone inline string: "Valsa" at semibold label,
 * "Lia" at light secondary, and the optional suffix at medium label.
 */
fun wordmarkText(suffix: String?, palette: ZrPalette): AnnotatedString = buildAnnotatedString {
    // The outer span sets the kerning once, and the inner spans add only colour and weight, so all
    // three parts share it.
    withStyle(SpanStyle(letterSpacing = WORDMARK_KERNING)) {
        withStyle(SpanStyle(color = palette.label, fontWeight = FontWeight.SemiBold)) { append("Valsa") }
        withStyle(SpanStyle(color = palette.secondary, fontWeight = FontWeight.Light)) { append("Lia") }
        // A null or empty suffix is omitted, but a whitespace-only suffix is still appended.
        if (!suffix.isNullOrEmpty()) {
            // The leading space separates the suffix, while "Valsa" and "Lia" join with no gap.
            withStyle(SpanStyle(color = palette.label, fontWeight = FontWeight.Medium)) { append(" $suffix") }
        }
    }
}

/** The combined accessibility label ("ValsaLia" / "ValsaLia <suffix>"). */
fun wordmarkLabel(suffix: String?): String = suffix?.let { "ValsaLia $it" } ?: "ValsaLia"

/**
 * The single-line, auto-sizing three-tone wordmark. [fontSize] is the
 * ceiling; the text may step down to fit. [wordmarkLabel] is announced for
 * the mark, ignoring the visual split.
 */
@Composable
fun BrandWordmark(
    fontSize: TextUnit = WordmarkSize.TITLE2,
    suffix: String? = null,
    modifier: Modifier = Modifier,
) {
    val description = wordmarkLabel(suffix)
    val palette = ZrPalette.current
    // With no wrapping and one line, StepBased steps down from fontSize until the text fits the
    // width.
    Text(
        text = wordmarkText(suffix, palette),
        modifier = modifier.semantics { contentDescription = description },
        fontSize = fontSize,
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(maxFontSize = fontSize),
    )
}
