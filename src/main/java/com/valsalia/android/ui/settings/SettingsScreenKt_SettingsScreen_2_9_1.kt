/*
 * Wraps SettingsModel.onBackToHub, bound to one model, as a no-argument callback.
 */
package com.valsalia.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenKt_SettingsScreen_2_9_1(receiver: Any) : FunctionReferenceImpl(0, receiver, SettingsModel::class.java, "onBackToHub", "onBackToHub()V", 0), Function0<Unit> {
    override fun invoke() {
    // The constructor's receiver must be a SettingsModel, or this cast throws.
    val model = receiver as com.valsalia.android.ui.settings.SettingsModel
    model.onBackToHub()
    }
}
