package com.valsalia.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.secret.SecretCode
import com.valsalia.android.ui.theme.ZrBottomSheet
import com.valsalia.core.logic.memberLabelForParent
import com.valsalia.core.models.FamilyMember

/**
 * The Family page: the roster and its seats, each member's quick switches and delete, and the
 * sheet that adds a member with a code of their own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyScreen(
    model: FamilyModel,
    onBack: () -> Unit,
    onOpenMember: (Long) -> Unit,
    onShare: ((String) -> Unit)? = null,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = floatingBarClearance())) {
        PageTopBar(SettingsPage.Family.title, FamilyTags.BACK, onBack)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            val roster = model.roster
            model.errorMessage?.let { RetryRow(it, FamilyTags.ERROR, FamilyTags.RETRY, model::reload) }
            if (roster == null) {
                if (model.loading) {
                    Box(Modifier.fillMaxWidth().padding(20.dp).testTag(FamilyTags.LOADING), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.5.dp)
                    }
                }
                return@Column
            }
            Text(
                familySummary(roster),
                Modifier.padding(16.dp).testTag(FamilyTags.SUMMARY),
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
            SettingsCard {
                if (roster.members.isEmpty()) {
                    Text(
                        "Nobody in your family yet.",
                        Modifier.padding(16.dp).testTag(FamilyTags.NOBODY),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                roster.members.forEach { member ->
                    MemberRow(model, member, onOpenMember)
                    RowDivider(16.dp)
                }
                NavRow(
                    title = "Add a member",
                    icon = R.drawable.ic_ms_person_add,
                    tint = tileBlue,
                    tag = FamilyTags.ADD,
                    onClick = model::onAddClicked,
                )
            }
            Footer(familySeatsFooter(roster), FamilyTags.FOOTER)
        }
    }

    model.deleting?.let { member ->
        AlertDialog(
            onDismissRequest = model::onDeleteDismissed,
            title = { Text("Delete ${memberLabelForParent(member, "this member")}?") },
            text = { Text("Their account and every device signed in with it are removed.") },
            confirmButton = {
                TextButton(onClick = model::onDeleteConfirmed, modifier = Modifier.testTag(FamilyTags.DELETE_CONFIRM)) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = model::onDeleteDismissed, modifier = Modifier.testTag(FamilyTags.DELETE_CANCEL)) {
                    Text("Cancel")
                }
            },
        )
    }

    if (model.inviteOpen) {
        ZrBottomSheet(
            onDismissRequest = model::onInviteClosed,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            SheetBar(
                title = CodeAudience.Family.screenTitle,
                start = {
                    if (model.inviteCode == null) {
                        TextButton(onClick = model::onInviteClosed, modifier = Modifier.testTag(FamilyTags.INVITE_CANCEL)) { Text("Cancel") }
                    }
                },
                end = {
                    if (model.inviteCode != null) {
                        TextButton(onClick = model::onInviteClosed, modifier = Modifier.testTag(FamilyTags.INVITE_DONE)) { Text("Done") }
                    }
                },
                titleTag = FamilyTags.INVITE_TITLE,
            )
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                FamilyAddScreen(model, false, onShare, onOpenMember)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** A member's row: monogram, name and activity; the row opens them, the menu holds the switches. */
@Composable
private fun MemberRow(model: FamilyModel, member: FamilyMember, onOpenMember: (Long) -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Button) { onOpenMember(member.id) }
            .testTag(FamilyTags.row(member.id))
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MemberMonogram(member.name, 32.dp, member.suspended)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(memberLabelForParent(member, "Unnamed member"), fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
            Text(memberActivityLine(member), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Box {
            TextButton(onClick = { menu = true }, modifier = Modifier.testTag(FamilyTags.menu(member.id))) { Text("•••") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { Text(if (member.safe) "Turn safe internet off" else "Turn safe internet on") },
                    enabled = member.id !in model.safeWrites,
                    onClick = { menu = false; model.onSafeClicked(member) },
                    modifier = Modifier.testTag(FamilyTags.MENU_SAFE),
                )
                DropdownMenuItem(
                    text = { Text(if (member.suspended) "Resume" else "Pause") },
                    enabled = member.id !in model.pauseWrites,
                    onClick = { menu = false; model.onPauseClicked(member) },
                    modifier = Modifier.testTag(FamilyTags.MENU_PAUSE),
                )
                DropdownMenuItem(
                    text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
                    enabled = !model.deleteInFlight,
                    onClick = { menu = false; model.onDeleteClicked(member) },
                    modifier = Modifier.testTag(FamilyTags.MENU_DELETE),
                )
            }
        }
    }
}

/**
 * Adding a family member: with [showsMembers], the members already there first (open one to make
 * them a new code) and "Someone new"; then a name and the button that creates their code, and the
 * code itself once it is made.
 */
@Composable
fun FamilyAddScreen(
    model: FamilyModel,
    showsMembers: Boolean,
    onShare: ((String) -> Unit)?,
    onOpenMember: (Long) -> Unit,
) {
    val members = model.roster?.members.orEmpty()
    var someoneNew by remember { mutableStateOf(false) }
    if (showsMembers && members.isNotEmpty() && !someoneNew && model.inviteCode == null) {
        SectionTitle(FamilyAddWords.MEMBERS, FamilyTags.INVITE_MEMBERS)
        SettingsCard {
            members.forEach { member ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clickable(role = Role.Button) { onOpenMember(member.id) }
                        .testTag(FamilyTags.inviteMember(member.id))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MemberMonogram(member.name, 32.dp, member.suspended)
                    Spacer(Modifier.width(12.dp))
                    Text(memberLabelForParent(member, "Unnamed member"), Modifier.weight(1f), fontSize = 16.sp)
                    RowChevron()
                }
                RowDivider(16.dp)
            }
            NavRow(
                title = FamilyAddWords.SOMEONE_NEW,
                icon = R.drawable.ic_ms_person_add,
                tint = tileBlue,
                tag = FamilyTags.INVITE_SOMEONE_NEW,
                onClick = { someoneNew = true },
            )
        }
        Footer(FamilyAddWords.MEMBERS_FOOTER, FamilyTags.INVITE_MEMBERS_FOOTER)
        return
    }
    val code = model.inviteCode
    if (code == null) {
        Text(
            FamilyAddWords.EXPLANATION,
            Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 12.dp).testTag(FamilyTags.INVITE_FOOTER),
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
        OutlinedTextField(
            value = model.inviteName,
            onValueChange = model::onInviteNameChanged,
            label = { Text(FamilyAddWords.NAME) },
            singleLine = true,
            enabled = !model.minting,
            modifier = Modifier.fillMaxWidth().testTag(FamilyTags.INVITE_NAME),
        )
        Spacer(Modifier.height(12.dp))
        SettingsCard {
            ActionRow(
                title = if (model.minting) "Creating…" else FamilyAddWords.CREATE,
                tag = if (model.minting) FamilyTags.INVITE_MINTING else FamilyTags.INVITE_CREATE,
                enabled = !model.minting,
                onClick = model::onCreateCodeClicked,
            )
        }
        model.inviteError?.let { Footer(it, FamilyTags.INVITE_ERROR, error = true) }
        return
    }
    SettingsCard {
        SecretCode(
            secret = code,
            shareMessage = FamilySignInMessage,
            tags = FamilyTags.INVITE_CODE,
            clipLabel = "ValsaLia code",
            squareRing = CodeAudience.Family.fill,
            onShare = onShare,
        )
    }
    Footer(FamilyAddWords.CODE_FOOTER, FamilyTags.INVITE_CODE_FOOTER)
}
