package com.valsalia.android.ui.carry

import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.OperatorPicture

/**
 * What a carry screen renders from: the current [pass], whether a sweep is
 * running, the remembered [memory], the current network's ASN and country,
 * and the operator-picture [question].
 */
internal class ThreeViews(
    val model: OperatorPictureAsk,
    val pass: NodeCarrySweep?,
    val isSweeping: Boolean,
    val memory: NodeCarrySweep?,
    /** `null` when not known. */
    val currentASN: Long?,
    val country: String?,
    val question: suspend (
        category: String,
        scope: Long,
    ) -> OperatorPicture,
)
