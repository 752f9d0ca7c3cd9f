package com.valsalia.android.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.consent.ConsentScreen
import com.valsalia.android.ui.dashboard.BetaDashboardUi
import com.valsalia.android.ui.legal.LegalDocument
import com.valsalia.android.ui.legal.LegalDocumentScreen
import com.valsalia.android.ui.motion.ScreenMoves
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.screenGround
import com.valsalia.core.logic.AccountPlan
import com.valsalia.core.logic.SupportMail

/**
 * The Settings tab: the hub, and the page [SettingsModel.page] names, moved between by depth.
 * Back leaves each page the way its model says, and the hub through [onBack].
 */
@Composable
fun SettingsScreen(viewModel: AppViewModel, onBack: () -> Unit = viewModel::onBackFromSettings) {
    val settings = viewModel.settings
    val page = settings.page
    BackHandler {
        when (page) {
            SettingsPage.Hub -> onBack()
            SettingsPage.Devices -> settings.onBackFromDevices()
            SettingsPage.SignInHistory -> settings.onBackFromSignInHistory()
            SettingsPage.FamilyMember -> settings.onBackFromMember()
            else -> settings.onBackToHub()
        }
    }
    ScreenMoves(
        settingsStop(page, settings.devicesOpenedFromCode),
        ::settingsMove,
        modifier = Modifier.fillMaxSize().screenGround(ZrPalette.current.ground),
    ) { stop ->
        when (stop.page) {
            SettingsPage.Hub -> SettingsHub(viewModel, onBack)
            SettingsPage.AccountType -> AccountPlanScreen(settings.me?.plan, settings::onBackToHub)
            SettingsPage.YourCode -> AccountCodeScreen(settings.accountCode, settings::onBackToHub, settings::openDevicesFromCode)
            SettingsPage.Devices -> DevicesScreen(settings.devices, settings::onBackFromDevices, settings::openSignInHistory)
            SettingsPage.SignInHistory -> SignInHistoryScreen(settings.signInHistory, settings::onBackFromSignInHistory)
            SettingsPage.Family -> FamilyScreen(settings.family, settings::onBackToHub, settings::openMember)
            SettingsPage.FamilyMember -> MemberScreen(settings.member, settings::onBackFromMember)
            SettingsPage.Traffic -> TrafficScreen(settings.traffic, settings::onBackToHub)
            SettingsPage.Profile -> ProfileScreen(settings.profile, settings::onBackToHub)
            SettingsPage.Feedback -> FeedbackScreen(settings.feedback, settings::onBackToHub)
            SettingsPage.PrivacyNotice -> ConsentScreen(onAccept = settings::onBackToHub, readOnly = true)
            SettingsPage.PrivacyPolicy -> LegalDocumentScreen(LegalDocument.PrivacyPolicy, settings::onBackToHub)
            SettingsPage.Terms -> LegalDocumentScreen(LegalDocument.Terms, settings::onBackToHub)
        }
    }
}

/** The hub: the account, its rows, the VPN, sharing, appearance and plan-preview sections, help, and leaving the account. */
@Composable
private fun SettingsHub(viewModel: AppViewModel, onBack: () -> Unit) {
    val settings = viewModel.settings
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = floatingBarClearance())) {
        PageTopBar(SettingsPage.Hub.title, SettingsTags.BACK, onBack)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            AccountHeader(settings)

            SectionTitle("Account")
            SettingsCard {
                NavRow(
                    title = SettingsPage.AccountType.title,
                    icon = R.drawable.ic_ms_bolt_fill,
                    tint = tileOrange,
                    tag = SettingsTags.ACCOUNT_TYPE,
                    value = AccountPlan.label(settings.me?.plan),
                    onClick = { settings.open(SettingsPage.AccountType) },
                )
                RowDivider(56.dp)
                NavRow(
                    title = SettingsPage.YourCode.title,
                    icon = R.drawable.ic_ms_key_vertical,
                    tint = tileBlue,
                    tag = SettingsTags.YOUR_CODE,
                    onClick = { settings.open(SettingsPage.YourCode) },
                )
                RowDivider(56.dp)
                NavRow(
                    title = SettingsPage.Devices.title,
                    icon = R.drawable.ic_ms_devices,
                    tint = tileGreen,
                    tag = SettingsTags.DEVICES,
                    value = settings.deviceCount?.toString(),
                    onClick = { settings.open(SettingsPage.Devices) },
                )
                RowDivider(56.dp)
                NavRow(
                    title = SettingsPage.Traffic.title,
                    icon = R.drawable.ic_ms_bar_chart_fill,
                    tint = tilePurple,
                    tag = SettingsTags.TRAFFIC,
                    subtitle = settings.trafficSummary,
                    onClick = { settings.open(SettingsPage.Traffic) },
                )
                if (settings.showsFamily) {
                    RowDivider(56.dp)
                    NavRow(
                        title = SettingsPage.Family.title,
                        icon = R.drawable.ic_ms_group_fill,
                        tint = tileTeal,
                        tag = SettingsTags.FAMILY,
                        subtitle = settings.familyRow.summary,
                        onClick = { settings.open(SettingsPage.Family) },
                    )
                }
            }

            VpnSection(settings.vpn) { intent -> startOrSay(context, intent) }
            SharingSection(viewModel)
            BetaDashboardUi.AppearanceSection(viewModel)
            BetaDashboardUi.PreviewSection(viewModel)

            SectionTitle("Help")
            SettingsCard {
                NavRow(
                    title = SettingsPage.Feedback.title,
                    icon = R.drawable.ic_ms_edit,
                    tint = tileBlue,
                    tag = SettingsTags.FEEDBACK,
                    onClick = { settings.open(SettingsPage.Feedback) },
                )
                RowDivider(56.dp)
                NavRow(
                    title = "Support",
                    icon = R.drawable.ic_ms_mail,
                    tint = tileGray,
                    tag = SettingsTags.SUPPORT,
                    subtitle = SupportMail.address,
                    onClick = {
                        startOrSay(context, Intent(Intent.ACTION_SENDTO, Uri.parse(SupportMail.url(buildLine).toString())))
                    },
                )
                RowDivider(56.dp)
                NavRow(
                    title = SettingsPage.PrivacyNotice.title,
                    icon = R.drawable.ic_ms_visibility_off_fill,
                    tint = tileGray,
                    tag = SettingsTags.PRIVACY,
                    onClick = { settings.open(SettingsPage.PrivacyNotice) },
                )
                RowDivider(56.dp)
                NavRow(
                    title = SettingsPage.PrivacyPolicy.title,
                    icon = R.drawable.ic_ms_language,
                    tint = tileGray,
                    tag = SettingsTags.PRIVACY_POLICY,
                    onClick = { settings.open(SettingsPage.PrivacyPolicy) },
                )
                RowDivider(56.dp)
                NavRow(
                    title = SettingsPage.Terms.title,
                    icon = R.drawable.ic_ms_language,
                    tint = tileGray,
                    tag = SettingsTags.TERMS,
                    onClick = { settings.open(SettingsPage.Terms) },
                )
            }
            Footer(buildLine, SettingsTags.VERSION)

            Spacer(Modifier.height(20.dp))
            SettingsCard {
                ActionRow(
                    title = "Log out",
                    tag = SettingsTags.LOG_OUT,
                    enabled = !viewModel.signingOut && !settings.deletingAccount,
                    destructive = true,
                    onClick = viewModel::onSignOutClicked,
                )
                RowDivider(16.dp)
                ActionRow(
                    title = if (settings.deletingAccount) "Deleting…" else "Delete account",
                    tag = if (settings.deletingAccount) SettingsTags.DELETING else SettingsTags.DELETE,
                    enabled = settings.me != null && !settings.preparingDelete && !settings.deletingAccount,
                    destructive = true,
                    onClick = settings::onDeleteAccountClicked,
                )
            }
            settings.deleteAccountError?.let { Footer(it, SettingsTags.DELETE_ERROR, error = true) }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (viewModel.confirmingSignOut) {
        AlertDialog(
            onDismissRequest = viewModel::onSignOutDismissed,
            title = SettingsScreenSingletons.logOutTitle,
            text = SettingsScreenSingletons.logOutMessage,
            confirmButton = {
                TextButton(
                    onClick = viewModel::onSignOutConfirmed,
                    modifier = Modifier.testTag(SettingsTags.LOG_OUT_CONFIRM),
                    content = SettingsScreenSingletons.logOutLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::onSignOutDismissed,
                    modifier = Modifier.testTag(SettingsTags.LOG_OUT_CANCEL),
                    content = SettingsScreenSingletons.cancelLabel,
                )
            },
        )
    }
    if (settings.confirmingDelete) {
        AlertDialog(
            onDismissRequest = settings::onDeleteAccountDismissed,
            title = SettingsScreenSingletons.deleteAccountTitle,
            text = { Text(settings.deleteMessage) },
            confirmButton = {
                TextButton(
                    onClick = settings::onDeleteAccountConfirmed,
                    modifier = Modifier.testTag(SettingsTags.DELETE_CONFIRM),
                    content = SettingsScreenSingletons.deleteAccountLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = settings::onDeleteAccountDismissed,
                    modifier = Modifier.testTag(SettingsTags.DELETE_CANCEL),
                    content = SettingsScreenSingletons.cancelDialogLabel,
                )
            },
        )
    }
}

/**
 * The account card: initials, name and status, Edit for the profile; the pending address change
 * and the unverified address with their actions; or the read's error with Retry.
 */
@Composable
private fun AccountHeader(settings: SettingsModel) {
    val me = settings.me
    settings.profileError?.let { RetryRow(it, SettingsTags.PROFILE_ERROR, SettingsTags.RETRY, settings::reloadAccount) }
    if (me == null) {
        if (settings.profileLoading) Footer("Loading your account…", SettingsTags.STATUS)
        return
    }
    val header = accountHeaderText(me)
    SettingsCard {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).background(ZrPalette.current.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(header.initials ?: "?", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(header.title, Modifier.testTag(SettingsTags.NAME), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                header.status?.let {
                    Text(it, Modifier.testTag(SettingsTags.STATUS), fontSize = 13.sp, color = ZrPalette.current.accent)
                }
                header.subtitle?.let {
                    Text(it, Modifier.testTag(SettingsTags.SUBTITLE), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            TextButton(
                onClick = { settings.open(SettingsPage.Profile) },
                modifier = Modifier.testTag(SettingsTags.EDIT),
                content = SettingsScreenSingletons.editLabel,
            )
        }
        me.pendingEmail?.let { pending ->
            RowDivider(16.dp)
            Footer("Waiting for you to confirm $pending.")
            ActionRow(
                title = "Cancel the change",
                tag = SettingsTags.CANCEL_EMAIL_CHANGE,
                enabled = !settings.cancelingEmailChange,
                onClick = settings::onCancelEmailChangeClicked,
            )
        }
        if (!me.emailVerified && !me.identitySynthetic) {
            RowDivider(16.dp)
            ActionRow(
                title = "Resend the verification email",
                tag = SettingsTags.RESEND,
                enabled = !settings.resendingVerification,
                onClick = settings::onResendVerificationClicked,
            )
        }
    }
    settings.cancelEmailChangeError?.let { Footer(it, SettingsTags.CANCEL_EMAIL_CHANGE_ERROR, error = true) }
    settings.resendMessage?.let { Footer(it, SettingsTags.RESEND_MESSAGE) }
}

/** Starts another app's screen; with none to take it, the tap is only logged. */
private fun startOrSay(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w("ValsaLiaUI", "settings: nothing here opens ${intent.action}")
    }
}
