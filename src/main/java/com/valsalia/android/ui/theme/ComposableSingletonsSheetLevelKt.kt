package com.valsalia.android.ui.theme

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

// Shared content lambda that draws the default bottom-sheet drag handle.
internal object ComposableSingletonsSheetLevelKt {
  /**
   * Exposed as a plain field so every use shares one lambda instance.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  @JvmField
  val dragHandle: @Composable () -> Unit = @Composable {
    BottomSheetDefaults.DragHandle()
  }
}
