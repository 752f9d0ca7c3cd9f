package com.valsalia.android.crash

/**
 * ENVIRONMENT feeds both the SDK setup and this line's default.
 */
object CrashReporting {

    /** The environment every event is tagged with in Sentry. */
    const val ENVIRONMENT = "beta"

    const val TAG = "ValsaLiaSentry"

    /** The line that reports crash reporting as on. */
    fun line(environment: String = ENVIRONMENT): String = "sentry: crash reporting on ($environment)"
}
