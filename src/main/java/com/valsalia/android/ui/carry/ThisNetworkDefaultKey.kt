package com.valsalia.android.ui.carry

/**
 * Every item, including null, maps to a null key.
 */
private class ThisNetworkDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
