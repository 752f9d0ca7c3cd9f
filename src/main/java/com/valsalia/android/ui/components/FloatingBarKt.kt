@file:JvmName("FloatingBarKt")

package com.valsalia.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

/** How much space the floating bar takes at the bottom of the screen, for content that must be
 *  able to scroll clear of it.  Zero unless provided. */
val LocalFloatingBarClearance = compositionLocalOf { 0.dp }

/** The bar clearance read as a bare float. */
@Composable fun floatingBarClearance(): Float = LocalFloatingBarClearance.current.value
