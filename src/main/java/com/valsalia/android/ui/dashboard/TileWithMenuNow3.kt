/*
 * Gives System.currentTimeMillis as a no-argument function value; every invoke returns the
 * wall-clock time in milliseconds at that moment.
 */
package com.valsalia.android.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

// synthetic: System::currentTimeMillis.
internal object TileWithMenuNow3 : FunctionReferenceImpl(0, System::class.java, "currentTimeMillis",
        "currentTimeMillis()J", 0), () -> Long {

    override operator fun invoke(): Long {
        return System.currentTimeMillis()
    }

}
