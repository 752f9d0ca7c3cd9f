package com.valsalia.android.ui.carry

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * The failure handler for a node-carry sweep: an uncaught exception is
 * reported as a failed pass on the model's `writes` scope.
 */
internal class SweepNodeCarryExceptionHandler(
    private val model: CarrySweepModel,
    private val pass: CarrySweepModel.Pass,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // handleException cannot suspend, so the suspending failure report is launched on writes
        // instead of the failed coroutine's context.
        model.writes.launch { model.reportPassFailure(pass, exception) }
    }
}
