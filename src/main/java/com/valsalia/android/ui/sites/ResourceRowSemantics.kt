package com.valsalia.android.ui.sites

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

// One spoken line for the whole row, so a screen reader announces the label and
// its values together instead of stopping on each cell in turn.
class ResourceRowSemantics(
    private val vpn: SitesWords.Cell?,
    private val row: PageRow,
    private val cell: SitesWords.Cell,
) : (SemanticsPropertyReceiver) -> Unit {

    /**
     * Set through clearAndSetSemantics by the row, so this string replaces the cells' own texts as
     * the only announcement.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // vpn == null (Direct mode): only the one truthful cell ("without VPN …")
        // is spoken — never "with VPN —".
        receiver.contentDescription = if (vpn != null) {
            SitesWords.spoken(row.target.label, cell, vpn)
        } else {
            SitesWords.spoken(row.target.label, cell)
        }
    }
}
