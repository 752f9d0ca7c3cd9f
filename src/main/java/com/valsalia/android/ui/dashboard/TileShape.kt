package com.valsalia.android.ui.dashboard

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** The outline of a dashboard tile, and of the pages' tiles drawn like one. */
val TILE_SHAPE = RoundedCornerShape(16.dp)
