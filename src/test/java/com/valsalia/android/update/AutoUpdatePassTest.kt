package com.valsalia.android.update

import android.app.Application
import com.valsalia.android.tunnel.TunnelStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoUpdatePassTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theUpdatePassSkipsTheVpnJobWhileTheTunnelIsDown() = runBlocking {
        // No state file: the tunnel reads as down.
        val reads = AutoUpdateReads(
            sdk = 35, disclosureAccepted = { true }, onScreen = { false }, canInstall = { true },
            unmeteredNetwork = { true }, busy = { false }, tunnel = { TunnelStatus.read(context) },
            otherVpnUp = { false }, autoConnect = { false }, signedIn = { true }, startChosen = { false }, held = { false },
        )
        var asked = 0
        suspend fun pass(job: Int) = AutoUpdatePass.run(
            context, job, reads,
            fetch = { asked++; null },
            download = { error("nothing is offered") },
            check = { _, _ -> error("nothing is downloaded") },
        )
        assertEquals(AutoUpdateOutcome.NothingNew, pass(UpdateJobs.DAILY_VPN_ID))
        assertEquals(0, asked)
        // The daily job, which needs no tunnel, asks the feed.
        assertEquals(AutoUpdateOutcome.NothingNew, pass(UpdateJobs.DAILY_ID))
        assertEquals(1, asked)
    }
}
