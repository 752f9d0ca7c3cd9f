package com.valsalia.android.home

/**
 * The one place the token bridge is installed and read from.
 */
object HomeTokenSeam {

    /** Null until a bridge is installed. */
    @Volatile
    var bridge: HomeTokenBridge? = null
}
