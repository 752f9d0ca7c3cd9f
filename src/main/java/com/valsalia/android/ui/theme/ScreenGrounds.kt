package com.valsalia.android.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Registry of screen ground colors. Screens register a [Claim] while composed; the most recently
 * added claim is the current [top].
 */
class ScreenGrounds {
  /**
   * A state list, so readers of top recompose when claims are added or removed.
   */
  private val claims = mutableStateListOf<Claim>()

  /** The color of the most recently added claim, or null when there is none. */
  val top: Color? get() = claims.lastOrNull()?.color

  internal fun add(claim: Claim) { claims.add(claim) }

  internal fun remove(claim: Claim) { claims.remove(claim) }

  /** One registered ground color. */
  class Claim(color: Color) {
    /**
     * Backed by state, so top also updates when a claim's color changes.
     */
    var color: Color by mutableStateOf(color)
  }
}
