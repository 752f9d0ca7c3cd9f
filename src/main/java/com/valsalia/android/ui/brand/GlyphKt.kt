@file:JvmName("GlyphKt")

package com.valsalia.android.ui.brand

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.valsalia.android.R

/**
 * Chrome glyph drawn from a drawable resource. Decorative glyphs pass a
 * `null` [contentDescription].
 *
 * [tint] defaults to the ambient content colour.
 */
@Composable
fun Glyph(
    id: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Icon recolours the drawable with tint, and the resource's own colours show only with
    // Color.Unspecified.
    Icon(
        painter = painterResource(id),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * The "‹ <text>" back button label: a decorative chevron beside [text].
 */
@Composable
fun BackLabel(text: String = "Back") {
    // The null description leaves only the text to be announced.
    Glyph(
        id = R.drawable.ic_ms_chevron_left,
        contentDescription = null,
        modifier = Modifier
            .size(20.dp)
            .testTag("back-chevron"),
    )
    Spacer(Modifier.width(4.dp))
    // The glyph, spacer and text are emitted with no container, so the caller's layout arranges
    // them.
    Text(text)
}
