package com.valsalia.android.ui.speedtest

import com.valsalia.android.ui.annasAccess
import com.valsalia.android.ui.until
import android.app.Application
import com.valsalia.stubs.central.CentralStandIn
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A speed test on the phone's own line against the Central stand-in's byte source and sink, filed with Central. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeedTestModelTest {
    private val central = CentralStandIn.start()
    private val scope = MainScope()

    @After
    fun stop() {
        scope.cancel()
        central.stop()
    }

    @Test
    fun aRunOnThePhoneLineIsMeasuredAndSent() {
        val access = annasAccess(central)
        val model = SpeedTestModel(access, scope, DeviceSpeedTestLink(RuntimeEnvironment.getApplication()), sharing = { true })
        model.noteSession(SpeedTestSession.None)
        model.opened()
        until("the served config and the place", 20) { model.configReceived && model.place != null }
        // Robolectric's network is a metered one: the run waits for the user's yes.
        model.start()
        assertTrue(model.confirmCellular)
        model.confirm()
        assertTrue(model.running)
        until("the run was filed", 20) { model.outcome != null }
        val run = model.run!!
        assertFalse(run.inTunnel)
        assertTrue(run.downBytes > 0 && run.upBytes > 0)
        assertEquals(SpeedTestOutcome.Sent, model.outcome)
        assertEquals(DialMiddle.Ready(again = true), model.dialMiddle)
    }
}
