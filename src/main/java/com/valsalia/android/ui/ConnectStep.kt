package com.valsalia.android.ui

import android.content.Intent

/** The step a connect is waiting on before it can go on. */
sealed interface ConnectStep {

    /** Nothing to ask. */
    data object None : ConnectStep

    /** Ask for the notification permission. */
    data object AskNotifications : ConnectStep

    /** Open the screen behind [intent]. */
    data class OpenScreen(val intent: Intent) : ConnectStep

    /** Ask for consent through the screen behind [intent]. */
    data class AskConsent(val intent: Intent) : ConnectStep
}
