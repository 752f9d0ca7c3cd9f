package com.valsalia.android.ui.carry

import com.valsalia.android.ui.motion.ScreenMove
import com.valsalia.android.ui.motion.screenMove

/** The screen move for a change between the carry depths of two held nodes. */
internal fun carryMove(from: Long?, to: Long?): ScreenMove =
    screenMove(carryDepth(from), carryDepth(to))

/** The carry depth: 0 with no node held, 1 with one. */
fun carryDepth(node: Long?): Int = if (node == null) 0 else 1
