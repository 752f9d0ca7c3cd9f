package com.valsalia.android.ui.qr

import com.valsalia.core.logic.RedeemURL
import com.valsalia.core.logic.ScannedCode

/**
 * Turns whatever a QR decoded into the bare code the Redeem flow understands.
 *
 * A redeem link yields the code it carries; anything else goes through `ScannedCode.bare`.
 */
object QrResult {
    /**
     * A link whose code is null also falls back to the bare raw text.
     */
    fun resolve(raw: String): String? = RedeemURL.parse(raw)?.code ?: ScannedCode.bare(raw)
}
