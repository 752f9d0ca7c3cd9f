package com.valsalia.android.ui.theme

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** The app's [ScreenGrounds] registry; null = no provider (no-op). */
val LocalScreenGrounds = staticCompositionLocalOf<ScreenGrounds?> { null }

/** Draws [ground] as the background and, when a registry is provided, registers it as a claim while composed. */
@Composable
fun Modifier.screenGround(ground: Color): Modifier {
  val registry = LocalScreenGrounds.current
  if (registry != null) {
    // Keyed only on registry, so a changed ground keeps the same claim and its stack position.
    val claim = remember(registry) { ScreenGrounds.Claim(ground) }
    DisposableEffect(registry, claim) {
      registry.add(claim)
      onDispose { registry.remove(claim) }
    }
    // Applies the latest color after each composition without removing and re-adding the claim.
    SideEffect { claim.color = ground }
  }
  return background(ground)
}
