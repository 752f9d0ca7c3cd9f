package com.valsalia.android.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Runs [run] while on screen; restarts when a different block is passed. */
@Composable
internal fun MeasuringWhileOnScreen(run: suspend () -> Unit) {
    // A lambda recreated on each recomposition would cancel and restart the block every time.
    LaunchedEffect(run) { run() }
}
