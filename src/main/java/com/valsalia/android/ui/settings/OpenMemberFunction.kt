package com.valsalia.android.ui.settings

/** [AddModel.openMember], bound to [model]. */
internal fun openMemberFunction(model: AddModel): (Long) -> Unit = model::openMember
