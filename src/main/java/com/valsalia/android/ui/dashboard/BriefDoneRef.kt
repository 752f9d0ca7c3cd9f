/*
 * Turns an AiModeModel's briefDone into a () -> Unit; the receiver is typed Any, so a wrong
 * receiver fails only at the cast on invoke.
 */
package com.valsalia.android.ui.dashboard

import com.valsalia.android.ui.fleet.AiModeModel
import kotlin.jvm.internal.FunctionReferenceImpl

// synthetic: AiModeModel::briefDone.
internal class BriefDoneRef(receiver: Any) : FunctionReferenceImpl(0, receiver,
        AiModeModel::class.java, "briefDone", "briefDone()V", 0), () -> Unit {

    override operator fun invoke() {
        (this.receiver as AiModeModel).briefDone()
    }

}
