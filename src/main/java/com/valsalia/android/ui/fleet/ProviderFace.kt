/*
 * Builds what is shown while a connect is finding its provider: a busy "connecting" status whose
 * hero words carry the place, and a Cancel button.
 */
package com.valsalia.android.ui.fleet

import com.valsalia.android.ui.ButtonAction
import com.valsalia.android.ui.ButtonModel
import com.valsalia.android.ui.StatusText
import com.valsalia.android.ui.Tone
import com.valsalia.android.ui.heroWords
import com.valsalia.core.logic.ForeignVPN

internal object ProviderFace {
    /**
     * The foreign VPN subline goes in only when the verdict is present, so the default None adds
     * none; busySince passes through, and the other slots get an empty string or null.
     */
    fun findingTheProvider(
        place: String,
        now: Long,
        busySince: Long? = null,
        foreignVpn: ForeignVPN.Verdict = ForeignVPN.Verdict.None
    ): StatusText =
        StatusText(
            status = "connecting",
            words = heroWords(
                "connecting",
                "",
                null,
                place,
                null,
                null,
                now,
                foreignVpn.takeIf { it.isPresent }?.sublineText,
                null,
                busySince
            ),
            tone = Tone.Busy
        )

    private const val FINDING = "connecting"

    /**
     * Cancel is disabled while signing out.
     */
    fun findingButton(signingOut: Boolean) = ButtonModel(
        label = "Cancel",
        action = ButtonAction.Cancel,
        enabled = !signingOut
    )
}
