package com.valsalia.android.ui.settings

import com.valsalia.android.ui.motion.ScreenMove

/** [addMove] as a value: the move between two stops of Add. */
internal val addMoveFunction: (AddStop, AddStop) -> ScreenMove = ::addMove
