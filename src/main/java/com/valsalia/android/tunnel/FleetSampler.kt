package com.valsalia.android.tunnel

import kotlinx.coroutines.sync.withLock

/**
 * The fleet run's sample loop: every [TunnelController.SAMPLE_EVERY], read the engine's totals and pass
 * them to the run's driver, or tell it the totals are unreadable. Ends once the run has ended or is no
 * longer the controller's fleet run.
 */
internal class FleetSampler(
    private val hands: FleetHands,
    private val controller: TunnelController,
    private val run: TunnelController.FleetRun,
) {
    suspend fun loop() {
        // Waits one interval before taking the first sample.
        hands.sleep(TunnelController.SAMPLE_EVERY)
        while (true) {
            val again = controller.running.withLock {
                // Stops once the run has ended or another run replaced it.
                if (run.ended || controller.fleetRun !== run) return@withLock false
                // Engine totals are read only while this run is the live fleet; otherwise reported
                // as paused.
                when (val totals = if (controller.live?.fleet === run) controller.engine.totals() else EngineTotals.Paused) {
                    is EngineTotals.Counts -> run.driver.sample(totals.rx, totals.tx)
                    EngineTotals.Unreadable, null -> run.driver.noTotals()
                    EngineTotals.Paused -> run.driver.sample(null, null)
                }
                true
            }
            if (!again) return
            // Sleeps outside the lock so other commands can take it between samples.
            hands.sleep(TunnelController.SAMPLE_EVERY)
        }
    }
}
