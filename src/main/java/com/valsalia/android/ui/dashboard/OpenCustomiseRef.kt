/*
 * Turns a DashboardModel's openCustomise into a () -> Unit; the receiver is typed Any and is cast
 * only when invoked.
 */
package com.valsalia.android.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

// synthetic: DashboardModel::openCustomise.
internal class OpenCustomiseRef(receiver: Any) : FunctionReferenceImpl(0, receiver,
        DashboardModel::class.java, "openCustomise", "openCustomise()V", 0), () -> Unit {

    override operator fun invoke() {
        (this.receiver as DashboardModel).openCustomise()
    }

}
