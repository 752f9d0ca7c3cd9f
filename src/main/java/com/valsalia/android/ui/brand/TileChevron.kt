package com.valsalia.android.ui.brand

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

import com.valsalia.android.R

/** The chevron glyph at the given size and tint, tagged for tests. */
@Composable
fun TileChevron(
    size: Dp,
    tint: Color,
) {
    // The null description makes accessibility services skip the chevron as decoration. Tests find
    // it by the tag instead.
    Glyph(
        id = R.drawable.ic_ms_chevron_right,
        contentDescription = null,
        modifier = Modifier.size(size).testTag(TileChevronTags.CHEVRON),
        tint = tint,
    )
}
