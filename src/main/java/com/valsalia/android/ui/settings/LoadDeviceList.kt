package com.valsalia.android.ui.settings

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.DeviceListItem

/** Reads the account's device list. */
suspend fun CentralClient.loadDeviceList(): List<DeviceListItem> = myDeviceList()
