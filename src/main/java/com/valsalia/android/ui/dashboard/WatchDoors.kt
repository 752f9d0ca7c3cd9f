package com.valsalia.android.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Runs [DashboardModel.watchDoors] while on screen. Keyed on the model so it survives
 * recompositions but restarts on a model swap.
 */
@Composable
internal fun DoorsWhileOnScreen(model: DashboardModel) {
    // Keys compare by equals, so an equal replacement model keeps the existing watcher running.
    LaunchedEffect(model) { model.watchDoors() }
}
