package com.valsalia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.core.logic.AccountPlan

/**
 * Account Type page — a passive, informational page. It does not change the
 * account's tier.
 *
 * It shows two things: which Type is Yours (when the plan is recognized) and a
 * "What each type includes" list. An unrecognized plan string simply omits the
 * callout.
 */
@Composable
fun AccountPlanScreen(
    plan: String?,
    onBack: () -> Unit,
    /** Extra content shown only under the admin tier's list. */
    adminExtra: (@Composable () -> Unit)? = null,
) {
    // The admin tier is searched too, so an admin still gets the callout. A null or unrecognized
    // plan matches nothing and the callout is omitted. If two tiers share a plan string, the first
    // one wins.
    val current = (AccountPlan.tiers + AccountPlan.adminTier).firstOrNull { it.plan == plan }

    // The bottom padding comes after verticalScroll, so it pads the scrolled content. The last
    // items can then scroll clear of the floating bar instead of sitting under it.
    Column(
        modifier =
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = floatingBarClearance()),
    ) {
        PageTopBar(SettingsPage.AccountType.title, "account-plan-back", onBack)
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            if (current != null) {
                // Read-only callout — unlabelled.
                SettingsCard {
                    YoursBlock(current)
                }
                // This gap exists only with the callout, so the section title starts at the top
                // when there is none.
                Spacer(Modifier.height(20.dp))
            }
            SectionTitle("What each type includes", "account-plan-includes")
            SettingsCard {
                // The admin sees the admin tier appended after the public tiers;
                // everyone else sees only the public tiers, with "Yours" badging
                // their own.
                val list = if (plan == AccountPlan.adminTier.plan) {
                    AccountPlan.tiers + AccountPlan.adminTier
                } else {
                    AccountPlan.tiers
                }
                // Dividers go only between rows, so a list of n tiers gets n - 1 dividers and none
                // above the first.
                list.forEachIndexed { index, tier ->
                    if (index > 0) RowDivider(16.dp)
                    // The badge compares against the raw plan string, so an unrecognized plan
                    // badges no row. The admin's own row is badged because it is appended to the
                    // list.
                    TierRow(tier = tier, yours = tier.plan == plan)
                }
            }
            // The admin extra is drawn only for the admin plan, even when a caller supplies it. It
            // sits below the tiers card, not inside it.
            if (plan == AccountPlan.adminTier.plan) adminExtra?.invoke()
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** The prominent current-tier callout — "Your account type" over the tier's
 *  title. Unlabelled; the tier itself is the content. */
@Composable
private fun YoursBlock(tier: AccountPlan.Tier) {
    // Merge so the callout reads as one element: "Your account type, <title>".
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .testTag("account-plan-current")
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            "Your account type",
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            tier.title,
            modifier = Modifier.testTag("account-plan-current-name"),
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** One tier row — its title with a "Yours" pill when it is the user's tier,
 *  and its blurb beneath. */
@Composable
private fun TierRow(tier: AccountPlan.Tier, yours: Boolean) {
    // Merge the pill into the row's accessible value rather than exposing it
    // as a separate element — same rule as YoursBlock.
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .testTag(AccountPlanTags.tier(tier.plan))
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tier.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            if (yours) {
                Spacer(Modifier.width(8.dp))
                // Background comes before padding, so the tinted pill covers the padded area
                // around the label.
                Text(
                    "Yours",
                    modifier =
                    Modifier
                        .testTag(AccountPlanTags.yours(tier.plan))
                        .background(
                            // A tint of the primary colour for the fill, the
                            // primary colour itself for the label.
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                            CircleShape,
                        )
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        Text(
            tier.blurb,
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
