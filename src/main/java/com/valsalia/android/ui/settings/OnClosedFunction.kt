package com.valsalia.android.ui.settings

/** [AddModel.onClosed], bound to [model]. */
internal fun onClosedFunction(model: AddModel): () -> Unit = model::onClosed
