/*
 * Lets an AppViewModel's onRetryFirstLoadClicked be passed as a () -> Unit; a receiver that is not
 * an AppViewModel throws ClassCastException on invoke.
 */
package com.valsalia.android.ui.dashboard

import com.valsalia.android.ui.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// synthetic: AppViewModel::onRetryFirstLoadClicked.
internal class RetryFirstLoadRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "onRetryFirstLoadClicked", "onRetryFirstLoadClicked()V", 0), () -> Unit {

    override operator fun invoke() {
        (this.receiver as AppViewModel).onRetryFirstLoadClicked()
    }

}
