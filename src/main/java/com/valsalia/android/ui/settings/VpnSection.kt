/*
 * Builds the VPN block of the settings screen in Compose from a VpnModel and a callback for
 * opening system screens. VpnSection reads three booleans from the model, shows each in a
 * SwitchRow, and sends each flip back to the model's matching handler. The section keeps no state
 * of its own, so a switch shows a new position only once the model exposes the new value. The last
 * row starts nothing itself: it builds the system VPN-settings intent and hands it to
 * onOpenSystemSettings. SwitchRow and SystemRow share one tile, title and caption layout and
 * differ only in their click modifier and trailing element.
 */
package com.valsalia.android.ui.settings

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.theme.ZrSwitch

/**
 * VPN section: "Block ads and trackers", "Connect automatically" and "Allow local network access"
 * switches, plus a system row that opens Android's VPN settings for the always-on VPN.
 */
@Composable
fun VpnSection(
    model: VpnModel,
    onOpenSystemSettings: (Intent) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().testTag("vpn-section"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("VPN", "vpn-title")
        SettingsCard {
            // A tap calls onBlockAdsChanged with the opposite of model.blockAds, for example false
            // when blockAds is true. remember(model) keeps the bound reference and recreates it
            // only when a different model instance is passed in.
            SwitchRow(
                title = "Block ads and trackers",
                caption = "Ads and trackers stop loading. Uses AdGuard DNS. We don't record what you look up.",
                icon = R.drawable.ic_ms_visibility_off_fill,
                tileColor = tileOrange,
                tag = "vpn-block-ads",
                checked = model.blockAds,
                onChange = remember(model) { model::onBlockAdsChanged },
            )
            RowDivider()
            // Same wiring as the row above, but for model.autoConnect and onAutoConnectChanged.
            SwitchRow(
                title = "Connect automatically",
                caption = "ValsaLia connects on any network, including after a restart. Disconnecting by hand turns this off.",
                icon = R.drawable.ic_ms_bolt_fill,
                tileColor = tileGreen,
                tag = "vpn-auto-connect",
                checked = model.autoConnect,
                onChange = remember(model) { model::onAutoConnectChanged },
            )
            RowDivider()
            // Same wiring again, for model.lanBypass and onLanBypassChanged.
            SwitchRow(
                title = "Allow local network access",
                caption = "Printers, file shares and other devices on your local network stay reachable while the VPN is on. Off, that traffic goes into the VPN too.",
                icon = R.drawable.ic_ms_language,
                tileColor = tileTeal,
                tag = "vpn-lan",
                checked = model.lanBypass,
                onChange = remember(model) { model::onLanBypassChanged },
            )
            RowDivider()
            // The lambda calls vpnSettingsIntent() on every tap, so each tap hands the caller a
            // new Intent.
            SystemRow(
                title = "System always-on VPN",
                caption = "Android's always-on VPN is set in the system's VPN settings, not here.",
                icon = R.drawable.ic_ms_settings_fill,
                tileColor = tileGray,
                tag = "vpn-always-on",
                onClick = { onOpenSystemSettings(vpnSettingsIntent()) },
            )
        }
        // The footer sits outside SettingsCard, under the card rather than inside it.
        Footer(
            "If the VPN drops, traffic goes out over your normal connection. " +
                "All of these apply on the next connection.",
            "vpn-footer",
        )
        Spacer(Modifier.height(20.dp))
    }
}

/** Android's system VPN-settings intent, the target of the "System always-on VPN" row. */
fun vpnSettingsIntent(): Intent = Intent("android.settings.VPN_SETTINGS")

/** A toggle row: the whole row flips the setting, the switch at its end only shows the state. */
@Composable
private fun SwitchRow(
    title: String,
    caption: String,
    icon: Int,
    tileColor: Color,
    tag: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Modifier order matters here: toggleable comes before padding, so the padded 16 dp and 10 dp
    // margins are part of the tap target. testTag is applied to the same node that carries the
    // toggle semantics.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            // `toggleable` carries Role.Switch on the row, so a tap anywhere on it flips the value.
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tile takes the icon resource id and background color that each call site passes in.
        Tile(icon, tileColor)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width the tile, the spacers and the switch
        // leave over. A long caption wraps inside that width instead of pushing the switch off the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(2.dp))
            Text(caption, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        // Purely visual, the row carries the a11y and the click.
        ZrSwitch(checked, null)
    }
}

/** A tappable row that opens a system intent (no switch). `clickable` carries the button role. */
@Composable
private fun SystemRow(
    title: String,
    caption: String,
    icon: Int,
    tileColor: Color,
    tag: String,
    onClick: () -> Unit,
) {
    // This row uses the same modifier order as SwitchRow, with clickable in place of toggleable,
    // so the padding is tappable here as well.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tile(icon, tileColor)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(2.dp))
            Text(caption, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        // RowChevron takes the place of the switch that SwitchRow shows, because this row opens
        // another screen instead of changing a value.
        RowChevron()
    }
}
