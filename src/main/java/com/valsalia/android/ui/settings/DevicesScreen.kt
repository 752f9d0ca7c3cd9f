/*
 * Draws the devices settings page from a DevicesModel and sends every tap, pull and dialog action
 * back to it as a callback, so no state is held here. The model's devices, devicesError and flags
 * choose what the card shows. Its renaming and revoking values and its confirmingRevokeAll flag
 * decide which dialogs appear. The dialogs are emitted after the refresh box, so they draw over
 * the page. DeviceLabel, TextFieldDialog and ConfirmDialog are public and take plain values and
 * callbacks, so they can be used outside this model.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.core.models.DeviceListItem

/**
 * The devices page: registered devices, renaming and revoking them, and an
 * entry to the recent sign-ins page.
 */
@Composable
fun DevicesScreen(
  model: DevicesModel,
  onBack: () -> Unit,
  onOpenSignIns: () -> Unit,
) {
  // The first load shows the section's spinner instead of the pull indicator.
  PullToRefreshBox(
    isRefreshing = model.loading && model.devices.isNotEmpty(),
    onRefresh = { model.reload() },
    modifier = Modifier.fillMaxSize(),
  ) {
    // The column scrolls inside PullToRefreshBox so the pull gesture reaches the refresh box even
    // when the list is short. The bottom padding from floatingBarClearance() keeps the last card
    // reachable past the bottom of the page.
    Column(
      Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(bottom = floatingBarClearance()),
    ) {
      PageTopBar(
        title = SettingsPage.Devices.title,
        backTag = "devices-back",
        onBack = onBack,
      )
      Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The section reads its state straight from the model. Any change to devices, errors or
        // in-flight flags recomposes it here.
        DevicesSection(model = model)

        // Entry to the recent sign-ins sub-page.
        Spacer(Modifier.height(20.dp))
        SettingsCard {
          // Navigation is left to the caller through onOpenSignIns. This row only forwards the
          // tap.
          NavRow(
            title = "Recent sign-ins",
            icon = R.drawable.ic_ms_schedule_fill,
            tint = tileOrange,
            tag = "devices-sign-ins",
            onClick = onOpenSignIns,
          )
        }
        Spacer(Modifier.height(24.dp))
      }
    }
  }
  // Renaming a device is just giving it a description.
  model.renaming?.let {
    // The let value is not read. The field's text comes from model.renameText and each keystroke
    // goes back through onRenameTextChanged, so the model owns the edit buffer and the dialog only
    // mirrors it.
    TextFieldDialog(
      title = "Rename device",
      message = "To tell your devices apart. If you are in somebody's family, " +
        "they can see it too.",
      placeholder = "Description",
      text = model.renameText,
      onTextChange = { model.onRenameTextChanged(it) },
      fieldTag = "devices-rename-field",
      saveTag = "devices-rename-save",
      cancelTag = "devices-rename-cancel",
      onSave = { model.onRenameSaved() },
      onDismiss = { model.onRenameDismissed() },
    )
  }

  // Nothing here hides the dialog. It stays until the model's revoking becomes null again,
  // whichever button was pressed.
  if (model.revoking != null) {
    ConfirmDialog(
      title = "Revoke this device?",
      message = "It signs out and stops connecting. You can add it again with your code.",
      confirm = "Revoke",
      confirmTag = "devices-revoke-confirm",
      cancelTag = "devices-revoke-cancel",
      onConfirm = { model.onRevokeConfirmed() },
      onDismiss = { model.onRevokeDismissed() },
    )
  }

  // Same pattern as the single revoke: the flag alone keeps this dialog on screen until the model
  // clears it.
  if (model.confirmingRevokeAll) {
    ConfirmDialog(
      title = "Revoke all other devices?",
      message = "Every other device signs out immediately. This one stays signed in.",
      confirm = "Revoke all",
      confirmTag = "devices-revoke-all-confirm",
      cancelTag = "devices-revoke-all-cancel",
      onConfirm = { model.onRevokeAllConfirmed() },
      onDismiss = { model.onRevokeAllDismissed() },
    )
  }
}

/**
 * Builds the card's contents. It can show a spinner, one row per device, an error row with retry
 * and the revoke-all action, each chosen from the model's current values.
 */
@Composable
private fun DevicesSection(model: DevicesModel) {
  val devices = model.devices
  val error = model.devicesError
  SettingsCard {
    // The spinner appears only when there are no rows and no error. For example, loading=true with
    // an empty list gives isRefreshing=false above and this spinner. With three devices loaded,
    // the pull indicator shows instead and this box is skipped.
    if (devices.isEmpty() && error == null) {
      Box(
        Modifier
          .fillMaxWidth()
          .padding(vertical = 20.dp)
          .testTag("devices-loading"),
        Alignment.Center,
      ) { CircularProgressIndicator(strokeWidth = 2.5.dp, modifier = Modifier.size(24.dp)) }
    }
    // A divider goes before every row but the first, so n devices give n-1 dividers.
    // revokeInFlight disables every Revoke button at once, not just the one tapped.
    devices.forEachIndexed { index, device ->
      if (index > 0) RowDivider()
      DeviceRow(
        device = device,
        revokeEnabled = !model.revokeInFlight,
        onClick = { model.onDeviceClicked(device) },
        onRevoke = { model.onRevokeClicked(device) },
      )
    }
    // An error does not clear the rows already shown. The retry row is added beneath them, with a
    // divider only when rows sit above it.
    if (error != null) {
      if (devices.isNotEmpty()) RowDivider(16.dp)
      RetryRow(error, "devices-error", "devices-retry") { model.reload() }
    }
    // Whether revoke-all is offered is up to the model. The divider is drawn even when no device
    // rows are above it.
    if (model.showsRevokeAll) {
      RowDivider(16.dp)
      ActionRow(
        title = "Revoke all other devices",
        tag = "devices-revoke-all",
        enabled = !model.revokeAllInFlight,
        destructive = true,
        onClick = { model.onRevokeAllClicked() },
      )
    }
  }
}

/**
 * One device as a flat row (16dp leading, 12dp tile gap, title over dim
 * subtitles).
 *
 * Tapping the row calls [onClick]; Revoke sits on the right. The current
 * device shows the "This device" pill and no revoke button.
 */
@Composable
private fun DeviceRow(
  device: DeviceListItem,
  revokeEnabled: Boolean,
  onClick: () -> Unit,
  onRevoke: () -> Unit,
) {
  // The whole row is clickable and tagged by device id through DevicesTags.row. This lets tests
  // find a given device's row and its Revoke button separately.
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .testTag(DevicesTags.row(device.id))
      .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    DeviceLabel(device, Modifier.weight(1f))
    // The current device never gets a Revoke button, so it cannot be revoked from its own row.
    if (!device.isCurrent) {
      TextButton(
        onClick = onRevoke,
        modifier = Modifier.testTag(DevicesTags.revoke(device.id)),
        enabled = revokeEnabled,
      ) {
        Text(
          "Revoke",
          color = if (revokeEnabled) {
            MaterialTheme.colorScheme.error
          } else {
            MaterialTheme.colorScheme.onSurfaceVariant
          },
        )
      }
    }
  }
}

/**
 * A device's icon tile (picked by model, blue for this device, gray
 * otherwise) beside its name, description, all-time traffic and a dim
 * last-seen line.
 */
@Composable
fun DeviceLabel(device: DeviceListItem, modifier: Modifier = Modifier) {
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // The glyph comes from DeviceGlyph.symbol using both the device model and isCurrent, then
    // deviceIcon maps it to the drawable.
    Tile(
      glyph = deviceIcon(DeviceGlyph.symbol(device.deviceModel, device.isCurrent)),
      tint = if (device.isCurrent) tileBlue else tileGray,
    )
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          device.name,
          // Name shares the line with the "This device" pill, so it can wrap
          // but not shrink away — a single word would otherwise break per
          // character in the squeezed column.
          Modifier.weight(1f, fill = false),
          color = MaterialTheme.colorScheme.onSurface,
          fontSize = 16.sp,
        )
        if (device.isCurrent) {
          Spacer(Modifier.width(6.dp))
          Text(
            "This device",
            modifier = Modifier
              .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), RoundedCornerShape(50))
              .padding(horizontal = 6.dp, vertical = 2.dp)
              .testTag("devices-this-device"),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
      // A null description and an empty one are treated alike. Both skip the text and its spacer,
      // so no blank gap is left.
      device.description?.takeIf { it.isNotEmpty() }?.let {
        Spacer(Modifier.height(3.dp))
        Text(
          it,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 12.sp,
        )
      }
      // All-time traffic, shown only when both counters are known.
      device.rxBytes?.let { rx ->
        device.txBytes?.let { tx ->
          Spacer(Modifier.height(3.dp))
          // The spacer sits inside both lets. When either counter is missing, neither the line nor
          // its gap is drawn.
          Text(
            "All time: ${trafficPair(rx, tx)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
          )
        }
      }
      // The last-seen line is always present, whatever lastSeenText returns for this device.
      Spacer(Modifier.height(3.dp))
      Text(
        lastSeenText(device),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
      )
    }
  }
}

/**
 * A one-line text field in a Material [AlertDialog]. The caller supplies
 * what saving does as [onSave]. The keyboard opts out of capitalization and
 * autocorrect, so the text is kept as typed.
 */
@Composable
fun TextFieldDialog(
  title: String,
  message: String,
  placeholder: String,
  text: String,
  onTextChange: (String) -> Unit,
  fieldTag: String,
  saveTag: String,
  cancelTag: String,
  onSave: () -> Unit,
  onDismiss: () -> Unit,
  titleTag: String? = null,
) {
  // A dialog gets its own window and semantics root. The tags-as-resource-ids setting is therefore
  // applied on the dialog itself, so the field and button tags are exposed as resource ids there
  // too.
  AlertDialog(
    onDismissRequest = onDismiss,
    modifier = Modifier.semantics { testTagsAsResourceId = true },
    title = {
      Text(title, modifier = titleTag?.let { Modifier.testTag(it) } ?: Modifier)
    },
    text = {
      Column {
        Text(message)
        Spacer(Modifier.height(12.dp))
        // The field is controlled: it shows only the caller's text. Typing changes it only if
        // onTextChange leads the caller to pass a new text back.
        OutlinedTextField(
          value = text,
          onValueChange = onTextChange,
          modifier = Modifier.fillMaxWidth().testTag(fieldTag),
          singleLine = true,
          placeholder = { Text(placeholder) },
          keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
          ),
        )
      }
    },
    confirmButton = {
      TextButton(onClick = onSave, modifier = Modifier.testTag(saveTag)) { Text("Save") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss, modifier = Modifier.testTag(cancelTag)) { Text("Cancel") }
    },
  )
}

/**
 * A two-button Material confirmation dialog. Confirm and Cancel call the caller's callbacks, and
 * tapping outside or pressing back calls onDismiss, the same as Cancel.
 */
@Composable
fun ConfirmDialog(
  title: String,
  message: String,
  confirm: String,
  confirmTag: String,
  cancelTag: String,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
) {
  AlertDialog(
    onDismissRequest = onDismiss,
    modifier = Modifier.semantics { testTagsAsResourceId = true },
    title = { Text(title) },
    text = { Text(message) },
    confirmButton = {
      TextButton(onClick = onConfirm, modifier = Modifier.testTag(confirmTag)) {
        // The confirm label uses the error color to mark a destructive action. Both uses on this
        // page are revokes.
        Text(confirm, color = MaterialTheme.colorScheme.error)
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss, modifier = Modifier.testTag(cancelTag)) { Text("Cancel") }
    },
  )
}
