package com.valsalia.android.ui

/**
 * Whether pings run for [screen]: only in the foreground, when signed in, and on
 * [Screen.Servers] or [Screen.Connection].
 */
internal fun pingsRun(
    screen: Screen,
    foreground: Boolean,
    signedIn: Boolean,
): Boolean =
    foreground && signedIn &&
        (screen == Screen.Servers || screen == Screen.Connection)
