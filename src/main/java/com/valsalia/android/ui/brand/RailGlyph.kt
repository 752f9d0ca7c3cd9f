package com.valsalia.android.ui.brand

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.ZrPalette

/**
 * A neutral rail icon button: a [Glyph] over a faint circle ([RAIL_GLYPH_SIZE]) inside a touch
 * target of [RAIL_GLYPH_TOUCH].
 *
 * - The glyph renders in [tint] (default `onSurfaceVariant`) over a [ZrPalette] label-coloured
 *   circle at 7% alpha.
 * - [badge], when set, paints a small dot at the circle's top-end without altering the glyph.
 * - [caption], when set, renders the glyph over small tabular-figure text. [captionTag] tags that
 *   text for tests.
 * - a11y: one [Role.Button] target, described by [title] combined with the caption, faded when
 *   disabled.
 */
@Composable
fun RailGlyph(
    id: Int,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color? = null,
    badge: Color? = null,
    caption: String? = null,
    captionTag: String? = null
) {
    val touch = RAIL_GLYPH_TOUCH
    // Remembered so the ripple's interaction state survives recomposition.
    val source = remember { MutableInteractionSource() }
    // With a caption only the width is fixed at 48dp, so the height grows to fit the text; the
    // unbounded ripple of radius 22dp still covers just the circle.
    Box(
        modifier = modifier
            .then(if (caption == null) Modifier.size(touch) else Modifier.width(touch))
            // A disabled control stays visible but fades to 40% alpha.
            .alpha(if (enabled) 1f else 0.4f)
            // The caption travels as part of the label so screen readers announce it too.
            .semantics { contentDescription = if (caption != null) "$title, $caption" else title }
            .clickable(
                interactionSource = source,
                indication = ripple(bounded = false, radius = RAIL_GLYPH_SIZE / 2),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        if (caption != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Pads (48dp − 44dp) / 2 = 2dp above the circle, so it sits at the same height it
                // has when centred in the uncaptioned 48dp square.
                Spacer(Modifier.height((touch - RAIL_GLYPH_SIZE) / 2))
                Circle(id, tint, badge)
                Text(
                    text = caption,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .let { if (captionTag != null) it.testTag(captionTag) else it },
                    color = tint ?: MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    style = TextStyle(fontFeatureSettings = "tnum")
                )
            }
        } else {
            // Centred in the 48dp square, the circle gets the same 2dp inset on every side.
            Circle(id, tint, badge)
        }
    }
}

/** The shared 44dp faint circle: the glyph (inheriting [tint]) plus an optional [badge] dot. */
@Composable
private fun Circle(id: Int, tint: Color?, badge: Color?) {
    Box(
        modifier = Modifier
            .size(RAIL_GLYPH_SIZE)
            .background(ZrPalette.current.label.copy(alpha = 0.07f), CircleShape)
            .testTag("rail-glyph-circle"),
        contentAlignment = Alignment.Center
    ) {
        // The glyph passes no description of its own; the outer Box already carries the label, so
        // a screen reader announces it once.
        Glyph(
            id,
            null,
            Modifier.size(20.dp),
            tint ?: MaterialTheme.colorScheme.onSurfaceVariant
        )
        // A null badge draws nothing, so the glyph looks the same as with no badge.
        if (badge != null) {
            // Shifted 1dp right and 1dp up, the 8dp dot overhangs the circle's top-end edge
            // instead of covering the glyph.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 1.dp, y = (-1).dp)
                    .size(8.dp)
                    .background(badge, CircleShape)
                    .testTag("rail-glyph-badge")
            )
        }
    }
}

/** Diameter of the faint circle behind the glyph. */
val RAIL_GLYPH_SIZE = 44.dp

/** Minimum touch extent of a rail control. */
val RAIL_GLYPH_TOUCH = 48.dp
