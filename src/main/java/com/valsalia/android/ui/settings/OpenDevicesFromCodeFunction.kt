package com.valsalia.android.ui.settings

/** [AddModel.openDevicesFromCode], bound to [model]. */
internal fun openDevicesFromCodeFunction(model: AddModel): () -> Unit = model::openDevicesFromCode
