package com.valsalia.android.store

import java.io.IOException

/**
 * The store could not be opened, or its keystore refused a write.
 */
class DeviceStoreException(
    message: String, cause: Throwable? = null,
) : IOException(message, cause)
