/*
 * Wraps SettingsModel.openDevicesFromCode, bound to one model, as a no-argument callback.
 */
package com.valsalia.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsScreenKt_SettingsScreen_2_7_1(receiver: Any) : FunctionReferenceImpl(0, receiver, SettingsModel::class.java, "openDevicesFromCode", "openDevicesFromCode()V", 0), Function0<Unit> {
    override fun invoke() {
    // Throws ClassCastException if the bound receiver is not a SettingsModel.
    val model = receiver as com.valsalia.android.ui.settings.SettingsModel
    model.openDevicesFromCode()
    }
}
