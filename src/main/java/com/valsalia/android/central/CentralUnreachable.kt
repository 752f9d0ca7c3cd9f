package com.valsalia.android.central

import java.io.IOException

/**
 * The one phrase for a Central that cannot be reached: it says only that, never why.
 */
class CentralUnreachable :
    IOException(MESSAGE) {
    companion object {
        /**
         * The message never carries the cause, so the same text appears for every kind of failure.
         */
        const val MESSAGE = "Can't reach Lanternway. This network isn't answering yet. Check the connection, then ask again."
    }
}
