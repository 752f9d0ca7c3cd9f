package com.valsalia.android.tunnel

/** Where a measurement reads the session it runs in. */
internal interface MeasureTaps {
    /** The current session, or null when there is none. */
    fun measureSession(): MeasureSession?
}
