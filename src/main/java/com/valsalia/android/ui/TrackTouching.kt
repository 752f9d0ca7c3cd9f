package com.valsalia.android.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Tracks whether a pointer is pressed on the list, for the sticky-header ordering. It listens
 * on the Initial pass, ahead of the list's own handling of the event.
 */
internal suspend fun AwaitPointerEventScope.trackTouching(order: StickyOrder) {
    // Runs until the pointer-input coroutine is cancelled. Every event, a release included,
    // rewrites the flag, so lifting all pointers clears it.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        order.touching = event.changes.any { it.pressed }
    }
}
