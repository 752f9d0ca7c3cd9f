package com.valsalia.android.ui.connection

/** The status word the Connection card leads with. */
enum class ConnectionStatus {
    Connected,
    Connecting,
    Disconnected,
    /**
     * Follows a Failed tone; Idle and Warning tones read as Disconnected.
     */
    Error,

    /** The tunnel is connected but waits for a network to come back. */
    WaitingForNetwork,

    /** The fleet ladder is testing. */
    Testing,

    /** The fleet ladder is reconnecting. */
    Reconnecting,
}
