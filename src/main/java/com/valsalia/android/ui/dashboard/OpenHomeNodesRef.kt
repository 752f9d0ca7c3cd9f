/*
 * Turns an AppViewModel's onOpenHomeNodesClicked into a () -> Unit callback. Because the receiver
 * is typed Any, a wrong receiver fails only at invoke's cast.
 */
package com.valsalia.android.ui.dashboard

import com.valsalia.android.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// synthetic: AppViewModel::onOpenHomeNodesClicked.
internal class OpenHomeNodesRef(receiver: Any) : FunctionReferenceImpl(0, receiver,
        AppViewModel::class.java, "onOpenHomeNodesClicked", "onOpenHomeNodesClicked()V", 0), () ->
        Unit {

    override operator fun invoke() {
        (this.receiver as AppViewModel).onOpenHomeNodesClicked()
    }

}
