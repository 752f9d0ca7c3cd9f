package com.valsalia.android.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Watches the tile's session while it is on screen; restarts when the session changes. */
@Composable
internal fun CountersWhileOnScreen(session: SessionTileModel) {
    // Cancelled when the tile leaves composition; an equal session keeps the running watch.
    LaunchedEffect(session) { session.watch() }
}
