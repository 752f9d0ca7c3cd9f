/*
 * This stateless singleton passes both stops, in the same order, to settingsMove and returns the
 * ScreenMove it gives back.
 */
package com.valsalia.android.ui.settings

import com.valsalia.android.ui.motion.ScreenMove

private object SettingsMoveAction : (SettingsStop, SettingsStop) -> ScreenMove {
  override fun invoke(
    from: SettingsStop,
    to: SettingsStop,
  ): ScreenMove {
    return settingsMove(from, to)
  }
}
