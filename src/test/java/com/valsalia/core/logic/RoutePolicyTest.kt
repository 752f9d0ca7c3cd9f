package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.TrafficEngine
import com.valsalia.core.models.TrafficIPVersion
import org.junit.Assert.assertEquals
import org.junit.Test

class RoutePolicyTest {
    private fun policy(mode: RussianRouting, lan: Boolean = false, v6: Boolean = false) = RoutePolicy(
        RoutePolicySnapshot(TrafficEngine.Awg, "198.51.100.7:51820", lan, mode, 1, v6, 0.0),
        appliedRussian = listOf("5.0.0.0/8", "5.1.0.0/16"),
        endpointAddress = "198.51.100.7",
        controlPlane = listOf("203.0.113.9/32"),
    )

    @Test
    fun eachAddressTakesTheRoadOfItsLongestPrefix() {
        val allBut = policy(RussianRouting.AllButRussia, lan = true)
        assertEquals(RoutePolicyDecision.RussianDirect("5.1.0.0/16"), allBut.decide("5.1.2.3", TrafficIPVersion.V4))
        assertEquals(RoutePolicyDecision.Vpn, allBut.decide("8.8.8.8", TrafficIPVersion.V4))
        assertEquals(RoutePolicyDecision.EndpointExclusion, allBut.decide("198.51.100.7", TrafficIPVersion.V4))
        assertEquals(RoutePolicyDecision.ControlPlane("203.0.113.9/32"), allBut.decide("203.0.113.9", TrafficIPVersion.V4))
        assertEquals(RoutePolicyDecision.LanBypass("192.168.0.0/16"), allBut.decide("192.168.1.1", TrafficIPVersion.V4))
        assertEquals(RoutePolicyDecision.Ipv6Unavailable, allBut.decide("2001:db8::1", TrafficIPVersion.V6))

        val only = policy(RussianRouting.OnlyRussia)
        assertEquals(RoutePolicyDecision.RussianViaVPN("5.0.0.0/8"), only.decide("5.200.0.1", TrafficIPVersion.V4))
        assertEquals(RoutePolicyDecision.DirectNotRussian, only.decide("8.8.8.8", TrafficIPVersion.V4))
        assertEquals(RoutePolicyDecision.Unknown, only.decide("not an address", TrafficIPVersion.V4))
    }
}
