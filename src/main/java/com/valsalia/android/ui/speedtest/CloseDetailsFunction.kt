/*
 * Wraps a SpeedTestModel as a no-argument callable; invoking it closes that model's details.
 */
package com.valsalia.android.ui.speedtest

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [SpeedTestModel.closeDetails].
 */
internal class CloseDetailsFunction(
    receiver: SpeedTestModel,
) : FunctionReferenceImpl(0, receiver, SpeedTestModel::class.java, "closeDetails", "closeDetails()V", 0),
    () -> Unit {
    override fun invoke() {
        closeModelDetails()
    }

    /**
     * The cast holds because the constructor only accepts a SpeedTestModel receiver.
     */
    fun closeModelDetails() {
        (receiver as SpeedTestModel).closeDetails()
    }
}
