package com.valsalia.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp

// Scale factor of the emoji glyph's font size relative to the circle diameter.
const val FLAG_SCALE = 1.45f

// Semantics key telling which rendering path was drawn: "picture" or "emoji".
val FlagDrawnAs = SemanticsPropertyKey<String>("FlagDrawnAs")
var SemanticsPropertyReceiver.flagDrawnAs by FlagDrawnAs

/**
 * Circular, clipped country flag — picture first, emoji fallback.
 *
 * **Picture path (preferred).** When a picture provider is present in [LocalFlagPictures]
 * and [FlagCode.leading] derives a code from [flag], the provider's bitmap for that code
 * is drawn with [ContentScale.Fit] inside the circular [Modifier.clip].
 *
 * **Emoji path (fallback).** When no picture provider is present, no code can be derived,
 * or the provider has no picture for that code, the emoji flag is rendered in a [Text],
 * centred with [wrapContentSize] and [Alignment.Center].
 *
 * @param flag  Source of the flag; shown as text on the emoji path.
 * @param size  Diameter of the rendered circle.
 * @param modifier Applied to the outer [Box].
 * @param desaturate Draws the flag in greyscale when true.
 */
@Composable
fun RoundFlag(
    flag: String,
    size: Dp,
    modifier: Modifier = Modifier,
    desaturate: Boolean = false,
) {
    val pictures = LocalFlagPictures.current
    // Picture stays null when there is no provider, no code can be derived, or the provider has no
    // picture for the code. Each case falls back to the emoji.
    val picture = if (pictures != null) FlagCode.leading(flag)?.let { pictures.picture(it) } else null

    // For example, a 20dp circle gives a 29dp glyph. toSp divides by the font scale, so the emoji
    // stays tied to the circle and not to the user's text size.
    val emojiFontSize = with(LocalDensity.current) { (size * FLAG_SCALE).toSp() }

    // Desaturated (monochrome) when requested, full colour otherwise. Applied via a
    // saturation-0 ColorFilter on a layer around the content.
    val greyscaleModifier = if (desaturate) {
        Modifier.drawWithContent {
            val canvas = drawContext.canvas
            val paint = Paint().also { p ->
                p.colorFilter = ColorFilter.colorMatrix(
                    ColorMatrix().also { it.setToSaturation(0f) }
                )
            }
            // The layer gathers everything drawContent paints, and the paint's colour filter is
            // applied only when the layer is composited on restore. Without the layer the filter
            // would never reach the content.
            canvas.saveLayer(
                bounds = Rect(0f, 0f, this.size.width, this.size.height),
                paint = paint,
            )
            drawContent()
            // This must pair with saveLayer above, or later drawing stays inside the greyscale
            // layer.
            canvas.restore()
        }
    } else Modifier

    // Clip comes before the greyscale layer, so the filtered content is still cut to the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .then(greyscaleModifier)
            // Exposes the active rendering path to tests without adding a visual node.
            // "picture" = picture path drawn; "emoji" = glyph fallback drawn.
            .clearAndSetSemantics {
                // This uses the same test as the branch below, so the reported path always matches
                // what is drawn.
                flagDrawnAs = if (picture != null) "picture" else "emoji"
            },
        contentAlignment = Alignment.Center,
    ) {
        if (picture != null) {
            // Fit keeps the aspect ratio, so a non-square picture is letterboxed inside the
            // circle.
            Image(
                bitmap = picture,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.High,
            )
        } else {
            // Fallback: emoji glyph, no picture provider or no picture for the code.
            // Trimming both ends of the line height keeps the glyph centred in the circle.
            Text(
                text = flag,
                modifier = Modifier.wrapContentSize(unbounded = true),
                fontSize = emojiFontSize,
                lineHeight = emojiFontSize,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                ),
            )
        }
    }
}
