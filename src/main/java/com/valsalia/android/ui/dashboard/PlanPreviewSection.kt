/*
 * Draws the plan preview under the settings page. It shows nothing unless the dashboard is a
 * DashboardModel and the signed-in plan passes AccountPlan.mayPreview. Each row forwards its
 * tier's plan to model.preview. The row whose plan equals viewModel.shownPlan gets a check mark,
 * so the list follows whatever plan the model now reports as shown.
 */
package com.valsalia.android.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.settings.SettingsCard
import com.valsalia.core.logic.AccountPlan
import com.valsalia.core.logic.mayPreview

/**
 * The Admin-only preview: lists every account tier plus the admin tier, with a tick on the one
 * currently shown. Selecting one makes this phone draw itself as that plan.
 */
@Composable
fun PlanPreviewSection(viewModel: AppViewModel) {
    // Leaves the section out entirely when the dashboard is some other type, because the row
    // clicks need model.preview to act on.
    val model = viewModel.dashboard as? DashboardModel ?: return
    val me = viewModel.settings.me

    // With no account loaded, me is null and mayPreview is handed a null plan, so that case
    // decides whether the section appears.
    if (!AccountPlan.mayPreview(me?.plan)) return

    // Read once per composition and compared to each tier below; a change in shownPlan recomposes
    // the rows and moves the tick.
    val shown = viewModel.shownPlan
    Spacer(Modifier.height(20.dp))
    Text(
        "Show the app as",
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .padding(start = 4.dp, bottom = 8.dp)
            .testTag("account-plan-preview"),
    )
    // The admin tier is appended after the ordinary tiers. Dividers go only before rows with index
    // above zero, so four rows get three dividers.
    SettingsCard {
        (AccountPlan.tiers + AccountPlan.adminTier).forEachIndexed { index, tier ->
            if (index > 0) HorizontalDivider(Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
            // 48.dp keeps the row at least a minimum touch target.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable { model.preview(tier.plan) }
                    .testTag(DashboardTags.preview(tier.plan))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tier.title,
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // A row is ticked only when its plan equals shown; if shown matches no listed
                // tier, no row is ticked.
                if (tier.plan == shown) {
                    Glyph(
                        R.drawable.ic_ms_check,
                        contentDescription = "Shown",
                        modifier = Modifier.size(20.dp).testTag(DashboardTags.previewTick(tier.plan)),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
    Text(
        "Only this phone draws itself as the chosen level, until you switch back or restart the app. " +
            "Central still treats you as Admin.",
        fontSize = 15.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp).testTag("account-plan-preview-footer"),
    )
}
