package com.valsalia.android.ui

/**
 * The top-level screens of the app.
 */
sealed interface Screen {
    /**
     * A new screen needs a MainStack branch; pingsRun gives it no pings.
     */
    data object Consent : Screen
    data object SignIn : Screen
    data object Connection : Screen
    data object Servers : Screen
    data object Settings : Screen
    data object HomeNodes : Screen
}
