package com.valsalia.android.store

import java.io.IOException

/**
 * The stored home node data could not be read.
 */
class HomeNodeStoreUnreadable(
    message: String, cause: Throwable? = null,
) : IOException(message, cause)
