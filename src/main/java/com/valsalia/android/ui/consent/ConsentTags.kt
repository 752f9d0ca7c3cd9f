package com.valsalia.android.ui.consent

/**
 * Stable identifiers for the consent gate's controls.
 */
object ConsentTags {
  /**
   * Whatever finds these controls by tag depends on these exact strings.
   */
  const val MARK = "consent-mark"
  const val ACTION = "consent-action"
}
