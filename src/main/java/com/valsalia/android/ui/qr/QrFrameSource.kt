package com.valsalia.android.ui.qr

/**
 * Where camera frames come from.
 *
 * Each frame is the luminance plane only, with its dimensions.
 */
interface QrFrameSource {
    /** Begins delivering frames to [onFrame] and returns something to stop it. */
    fun start(onFrame: (luminance: ByteArray, width: Int, height: Int) -> Unit): AutoCloseable
}
