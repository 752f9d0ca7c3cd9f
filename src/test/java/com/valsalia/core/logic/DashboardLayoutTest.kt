package com.valsalia.core.logic

import com.valsalia.core.logic.DashboardTile.Api
import com.valsalia.core.logic.DashboardTile.IpAddress
import com.valsalia.core.logic.DashboardTile.Routing
import com.valsalia.core.logic.DashboardTile.Session
import com.valsalia.core.logic.DashboardTile.SitesOpen
import com.valsalia.core.logic.DashboardTile.WorkingServers
import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardLayoutTest {
    @Test
    fun movesReorderTheAllowedTilesAndLeaveTheOthersInPlace() {
        val allowed = listOf(Routing, Session, Api)
        val moved = DashboardLayout.default.move(setOf(0), 3, allowed)
        assertEquals(listOf(Session, Api, Routing), moved.rows(allowed).map { it.tile })
        assertEquals(listOf(IpAddress, Session, SitesOpen, Api, WorkingServers, Routing), moved.order)
        assertEquals(listOf(Session, Routing, Api), moved.move(Routing, -1, allowed).rows(allowed).map { it.tile })
        val hidden = moved.setShown(Api, false, allowed)
        assertEquals(DashboardLayout.Count(2, 3), hidden.tileCount(allowed))
        assertEquals(DashboardLayout.default, DashboardLayout.default.move(Routing, 1, allowed).move(Routing, -1, allowed))
    }
}
