package com.valsalia.android.ui.dashboard

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring

import com.valsalia.android.ui.motion.ScreenMove
import com.valsalia.android.ui.motion.screenMove

import kotlin.math.PI
import kotlin.math.pow

// The tab pad's spring: a damping ratio below 1 lets it pass its resting place
// and settle back; the stiffness is ω² = (5π)². With a motion scale of zero it
// snaps instead.
const val TAB_PAD_DAMPING = 0.85f
/**
 * (5π)² = 15.708² ≈ 246.7.
 */
val TAB_PAD_STIFFNESS: Float = (PI * 5.0) .pow(2.0).toFloat()

/**
 * Only a scale of exactly zero snaps; any other scale, however small, runs the spring.
 */
fun tabPadMotion(scale: Float): AnimationSpec<Float> =
    if (scale == 0f) snap() else spring(dampingRatio = TAB_PAD_DAMPING, stiffness = TAB_PAD_STIFFNESS)

/** How deep a page sits: Home at the top, every other page one below it. */
val DashboardPage.depth: Int
    get() = if (this == DashboardPage.Home) 0 else 1

/** The screen move between two pages, by their depths. */
fun pageMove(from: DashboardPage, to: DashboardPage): ScreenMove =
    screenMove(from.depth, to.depth)
