/*
 * Holds the refresh icon as one reusable composable lambda that draws the refresh drawable with no
 * content description.
 */
package com.valsalia.android.ui.sites

import androidx.compose.runtime.Composable
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph

internal object ComposableSingletonsSitesOpenScreensKt {
  // The refresh icon.
  internal val refreshIcon: @Composable () -> Unit = {
    Glyph(R.drawable.ic_ms_refresh, contentDescription = null)
  }
}
