/*
 * Keeps the manual choice in DeviceStore: every read and write goes straight through to the store,
 * with no copy held here.
 */
package com.valsalia.android.ui.fleet

import com.valsalia.android.store.DeviceStore

class DeviceManualChoice(private val store: DeviceStore) : ManualChoice {
    override var byCountry: Boolean
        get() = store.manualByCountry
        set(value) { store.manualByCountry = value }

    override var country: String?
        get() = store.manualCountry
        set(value) { store.manualCountry = value }
}
