package com.valsalia.android.ui.settings

/** [AddModel.openSignInHistory], bound to [model]. */
internal fun openSignInHistoryFunction(model: AddModel): () -> Unit = model::openSignInHistory
