/*
 * Pairs a settings page with a depth, compared by value.
 */
package com.valsalia.android.ui.settings

data class SettingsStop(
	val page: com.valsalia.android.ui.settings.SettingsPage,
	val depth: Int,
)
