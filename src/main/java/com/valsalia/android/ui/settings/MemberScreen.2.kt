/*
 * Renders the detail page for one family member from a MemberModel, reading its state (the member,
 * switch values, in-flight flags, dialog flags, new code and error) and sending every tap back to
 * a model method reference. The page is one scrolling column: top bar, header, identity card,
 * access switches, device list, reset action, an optional error card and the delete action. The
 * dialogs and the new-code sheet are drawn after that column. Each one appears only while its
 * model flag or value is set, and it stays up until the model clears that state. The screen keeps
 * no state of its own except the scroll position, so every change must pass through the model to
 * show up on the next recomposition.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.theme.ZrSwitch
import com.valsalia.core.logic.memberLabelForParent
import com.valsalia.core.models.FamilyMember
import com.valsalia.core.models.FamilyMemberDevice

/**
 * Footer under the identity card.
 */
private const val NAME_FOOTER =
    "This name is visible only to you. Until you choose one, we show the name they " +
        "gave themselves, or the name of their first device."
/**
 * Footer under the Safe internet and Paused switches.
 */
private const val ACCESS_FOOTER =
    "Safe internet blocks harmful and adult websites on their devices, starting the " +
        "next time each device connects. Paused keeps their account, but none of their " +
        "devices can connect."
/**
 * Footer under the reset action.
 */
private const val CODE_FOOTER =
    "If they lose their code, make a new one here and send it to them; the old code " +
        "stops working at once. A lost phone is switched off under Devices above — " +
        "resetting the code does not sign it out."
/**
 * Explanation shown in the sheet that displays a freshly made code.
 */
private const val MEMBER_NEW_CODE_EXPLANATION =
    "Send this to them privately — anyone with it can sign in as them. The code " +
        "they had has stopped working."

/**
 * One member: who they are, their access, their devices, resetting their code and
 * deleting them, plus the dialogs for each of those actions.
 */
@Composable
fun MemberScreen(
    model: MemberModel,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)? = null
) {
    // The padding comes after verticalScroll, so the bottom clearance is added inside the scrolled
    // content. The last card can therefore scroll clear of whatever floatingBarClearance() makes
    // room for.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = floatingBarClearance())
    ) {
        // While the member is null the title is an empty string. The bar and its back button still
        // render, so the user can leave before the data arrives.
        PageTopBar(model.member?.let { memberLabelForParent(it, "Unnamed member") } ?: "", "member-back", onBack)

        // This return leaves only the Column lambda. The dialog and sheet checks below still run
        // when there is no member.
        val member = model.member ?: return@Column
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            PersonHeader(member = member)

            IdentitySection(member = member, onNameClicked = model::onNameClicked)

            Spacer(Modifier.height(20.dp))
            AccessSection(model = model)

            Spacer(Modifier.height(20.dp))
            DevicesSection(member = member, model = model)

            Spacer(Modifier.height(20.dp))
            SettingsCard {
                // Disabled while a reset request is running, so a second tap cannot start another
                // reset.
                ActionRow(
                    title = "Reset their code",
                    tag = "member-reset",
                    enabled = !model.resetInFlight,
                    onClick = model::onResetClicked
                )
            }
            Footer(CODE_FOOTER)

            // The error card is drawn only while the model holds a message. A null message leaves
            // no gap, because the spacer sits inside the let.
            model.errorMessage?.let { message ->
                Spacer(Modifier.height(20.dp))
                SettingsCard {
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(16.dp).testTag("member-error")
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            DeleteSection(model = model)

            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialogs sit outside the scrolling column, so scrolling does not move them. They show
    // whenever their flag is set, even if the member is null.
    if (model.renaming) {
        TextFieldDialog(
            "Name",
            "Shown to you only. They see their own name in their app.",
            "What you call them",
            model.renameText,
            model::onRenameTextChanged,
            "member-rename-field",
            "member-rename-save",
            "member-rename-cancel",
            model::onRenameSaved,
            model::onRenameDismissed,
            "member-rename-title"
        )
    }
    // switchingOff holds the device chosen by onSwitchOffClicked, and null means no dialog. The
    // confirm callback takes no argument, so the model must still hold that device when the user
    // confirms.
    if (model.switchingOff != null) {
        ConfirmDialog(
            "Switch this device off?",
            "This device loses access. Its data usage totals are kept.",
            "Switch off",
            "member-switch-off-confirm",
            "member-switch-off-cancel",
            model::onSwitchOffConfirmed,
            model::onSwitchOffDismissed
        )
    }
    if (model.confirmingReset) {
        ConfirmDialog(
            "Reset their code?",
            "The code they have stops working. You hand them the new one.",
            "Reset",
            "member-reset-confirm",
            "member-reset-cancel",
            model::onResetConfirmed,
            model::onResetDismissed
        )
    }
    if (model.confirmingDelete) {
        ConfirmDialog(
            "Delete this member?",
            "Their account, every device on it, their keys and settings are deleted. " +
                "Their devices stop connecting at once. This cannot be undone.",
            "Delete member",
            "member-delete-confirm",
            "member-delete-cancel",
            model::onDeleteConfirmed,
            model::onDeleteDismissed
        )
    }
    // The sheet stays up for as long as newCode is non-null. onShare is passed through unchanged,
    // including when it is null.
    model.newCode?.let { code ->
        NewCodeSheet(
            code,
            model::onNewCodeDone,
            "member-new-code-header",
            "member-new-code-done",
            MemberTags.NEW_CODE,
            "Their new code",
            MEMBER_NEW_CODE_EXPLANATION,
            onShare
        )
    }
}

@Composable
private fun PersonHeader(member: FamilyMember) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The monogram gets an empty fallback and the title below gets "Unnamed member". A member
        // with no label therefore shows text in the title but passes an empty name to the
        // monogram.
        MemberMonogram(
            name = memberLabelForParent(member, ""),
            size = 80.dp,
            suspended = member.suspended
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = memberLabelForParent(member, "Unnamed member"),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("member-title")
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = memberActivityLine(member),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            modifier = Modifier.testTag("member-activity")
        )
    }
}

@Composable
private fun IdentitySection(member: FamilyMember, onNameClicked: () -> Unit) {
    SettingsCard {
        ValueRow(
            label = "Name",
            value = memberLabelForParent(member, "Not set"),
            tag = "member-name",
            onClick = onNameClicked
        )
        // Placeholder addresses are not worth showing.
        if (!member.email.endsWith("@members.invalid")) {
            // Each optional row brings its own divider in front of it. Dividers then only ever
            // separate rows that are actually shown.
            RowDivider(16.dp)
            ValueRow(label = "Email", value = member.email, tag = "member-email")
        }
        RowDivider(16.dp)
        // Traffic is always shown, including a zero byte count.
        ValueRow(
            label = "Traffic",
            value = binaryByteCount(member.trafficBytes),
            tag = "member-traffic"
        )
        // Zero or a negative count hides the whole row and its divider.
        if (member.broughtIn > 0) {
            RowDivider(16.dp)
            ValueRow(
                label = "People invited",
                value = member.broughtIn.toString(),
                tag = "member-invited"
            )
        }
    }
    Footer(NAME_FOOTER)
}

/** A label and its value in one row; tappable when [onClick] is given. */
@Composable
fun ValueRow(label: String, value: String, tag: String, onClick: (() -> Unit)? = null) {
    // A clickable row gets merged semantics from clickable itself. A plain row merges its
    // descendants explicitly, so a screen reader reads the label and value as one item either way.
    val rowModifier = if (onClick != null)
        Modifier.clickable(onClick = onClick)
    else
        Modifier.semantics(mergeDescendants = true) {}
    // rowModifier is applied before the padding, so the touch and focus area covers the padded
    // edges as well as the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(rowModifier)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the value all remaining width. TextAlign.End then pushes short values
        // to the right edge and lets long ones wrap, rather than squeezing the label.
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 16.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun AccessSection(model: MemberModel) {
    SectionTitle("Access")
    SettingsCard {
        // Each switch is disabled only while its own request runs. Safe internet and Paused can
        // still be changed independently of each other.
        SwitchRow(
            title = "Safe internet",
            checked = model.safe,
            enabled = !model.safeInFlight,
            tag = "member-safe",
            onChange = model::onSafeToggled
        )
        RowDivider(16.dp)
        SwitchRow(
            title = "Paused",
            checked = model.paused,
            enabled = !model.pauseInFlight,
            tag = "member-paused",
            onChange = model::onPausedToggled
        )
    }
    Footer(ACCESS_FOOTER)
}

/** A label and the switch for it; the whole row toggles. */
@Composable
private fun SwitchRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit
) {
    // toggleable on the Row makes the whole row one switch target with Role.Switch. A tap anywhere
    // calls onChange with the negated value, for example checked = true gives onChange(false).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            modifier = Modifier.weight(1f)
        )
        // onCheckedChange is null, so the switch only draws state and never handles a tap itself.
        // That leaves the row as the single source of toggles and avoids a double toggle.
        ZrSwitch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
private fun DevicesSection(member: FamilyMember, model: MemberModel) {
    SectionTitle("Devices")
    SettingsCard {
        // The placeholder shows only for an empty list. forEachIndexed below draws nothing in that
        // case, so the two never appear together.
        if (member.devices.isEmpty()) {
            Text(
                text = "No devices yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp,
                modifier = Modifier.padding(16.dp).testTag("member-no-devices")
            )
        }
        member.devices.forEachIndexed { index, device ->
            if (index > 0) RowDivider()
            MemberDeviceRow(
                device = device,
                switchOffEnabled = !model.switchOffInFlight,
                onSwitchOff = { model.onSwitchOffClicked(device) }
            )
        }
    }
}

@Composable
private fun MemberDeviceRow(device: FamilyMemberDevice, switchOffEnabled: Boolean, onSwitchOff: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Not clickable — a screen reader still needs to reach this device.
            .semantics(mergeDescendants = true) {}
            .testTag(MemberTags.device(device.id))
            .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A missing device model is passed as an empty string, so DeviceGlyph.symbol always
        // receives a non-null value.
        Tile(deviceIcon(DeviceGlyph.symbol(device.deviceModel.orEmpty())), tileGray)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = memberDeviceName(device),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = memberDeviceLastSeen(device),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        TextButton(
            onClick = onSwitchOff,
            enabled = switchOffEnabled,
            modifier = Modifier.testTag(MemberTags.switchOff(device.id))
        ) {
            Text(
                text = "Switch off",
                color = if (switchOffEnabled) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** The delete action, or a spinner while the member is being deleted. */
@Composable
private fun DeleteSection(model: MemberModel) {
    SettingsCard {
        // While deleting, the action row is swapped for a spinner. This removes the button
        // entirely, so a second delete cannot be started from here.
        if (model.deleting) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("member-deleting"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            }
        } else {
            // Always enabled here, because the deleting branch above already covers the
            // in-progress case.
            ActionRow(
                title = "Delete member",
                tag = "member-delete",
                destructive = true,
                enabled = true,
                onClick = model::onDeleteClicked
            )
        }
    }
}
