/*
 * Runs a sweep refresh for the given reason and hands its result to give.
 */
package com.valsalia.android.tunnel

private fun carryRefresh(controller: TunnelController, because: String, give: (String?) -> Unit) {
    give(controller.sweepRefresh(because))
}
