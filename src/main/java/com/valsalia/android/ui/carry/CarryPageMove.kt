package com.valsalia.android.ui.carry

import com.valsalia.android.ui.motion.ScreenMove

// Function reference to carryMove.
private object CarryPageMove : (Long?, Long?) -> ScreenMove {
    /**
     * Either ID may be null; both pass unchanged to carryMove.
     */
    override fun invoke(fw: Long?, tw: Long?): ScreenMove = carryMove(fw, tw)
}
