package com.valsalia.android.ui.speedtest

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes the lifecycle observer on `dispose`, then tells the model the screen was left.
 */
class ObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: SpeedTestModel,
) : DisposableEffectResult {
    /**
     * The observer is removed first, so it gets no further lifecycle events once the model hears
     * the screen was left.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        model.left()
    }
}
