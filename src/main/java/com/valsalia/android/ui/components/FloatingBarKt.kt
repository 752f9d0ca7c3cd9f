@file:JvmName("FloatingBarKt")

package com.valsalia.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** How much space the floating bar takes at the bottom of the screen, for content that must be
 *  able to scroll clear of it.  Zero unless provided. */
val LocalFloatingBarClearance = compositionLocalOf { 0.dp }

/** The bar clearance, for a bottom padding that keeps content clear of the bar. */
@Composable fun floatingBarClearance(): Dp = LocalFloatingBarClearance.current
