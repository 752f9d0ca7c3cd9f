package com.valsalia.android.ui.firstload

/**
 * First-load progress honesty. "Loading" is shown only while no attempt has failed
 * yet; once the last attempt has failed the screen says so rather than spinning
 * forever pretending work is happening.
 */
object FirstLoad {

    enum class State {
        Loading,
        Unreachable,
        Ready,
    }

    /**
     * @param listLanded whether the server list has arrived.
     * @param lastAttemptFailed whether the most recent attempt failed.
     */
    fun state(listLanded: Boolean, lastAttemptFailed: Boolean): State = when {
        // Order matters: an arrived list wins over a failed attempt, so a failure reported after
        // the list lands still yields Ready.
        listLanded -> State.Ready
        // Loading is left only for no list and no failure yet.
        lastAttemptFailed -> State.Unreachable
        else -> State.Loading
    }
}
