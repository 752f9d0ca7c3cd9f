package com.valsalia.android.ui.dashboard

import com.valsalia.android.ui.motion.ScreenMove

/** Adapts the top-level [pageMove] function to a function value. */
internal object PageMoveRef : (DashboardPage, DashboardPage) -> ScreenMove {
    /**
     * As a singleton, every use passes the same instance, so it compares equal.
     */
    override fun invoke(from: DashboardPage, to: DashboardPage): ScreenMove = pageMove(from, to)
}
