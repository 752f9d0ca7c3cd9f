package com.valsalia.android.ui.settings

/** [AddModel.choose], bound to [model]. */
internal fun chooseAudienceFunction(model: AddModel): (CodeAudience) -> Unit = model::choose
