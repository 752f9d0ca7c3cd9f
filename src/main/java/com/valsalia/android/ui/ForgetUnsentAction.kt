package com.valsalia.android.ui

import com.valsalia.android.settings.SettingsSync

/** Drops whatever the sync has not sent yet. */
internal class ForgetUnsentAction(private val sync: SettingsSync) : () -> Unit {
    /**
     * Holds only the sync, so it can go wherever a () -> Unit is expected.
     */
    override operator fun invoke() = sync.forgetUnsent()
}
