/*
 * Renders the profile settings page from the state held in ProfileModel, and edits one part of
 * that profile at a time in a modal bottom sheet. ProfileScreen reads model.me to choose which
 * rows to show, and each row passes its click to a model handler. Whenever model.sheet is
 * non-null, ProfileSheetView shows that kind of sheet. Its fields send each edit back through the
 * model's change handlers, and its header sends Cancel and Save to onSheetDismissed and
 * onSaveClicked. Passwords arrive as Secret values and are revealed only as the value of a masked
 * text field.
 */
package com.valsalia.android.ui.settings

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.secret.Secret
import com.valsalia.android.ui.theme.ZrBottomSheet

/**
 * Profile page: shows the name and, for a real account, the email, and offers changing
 * the name, email and password, or setting up sign-in for a synthetic identity.
 */
@Composable
internal fun ProfileScreen(
    model: ProfileModel,
    onBack: () -> Unit,
) {
    // me is read once per composition. While it is null, the page shows only the top bar, with no
    // cards.
    val me = model.me
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            // Keep the last row reachable above the floating bar.
            .padding(bottom = floatingBarClearance()),
    ) {
        PageTopBar(SettingsPage.Profile.title, "profile-back", onBack)
        // The sheet call at the end sits outside this block, so a sheet can still show while me is
        // null.
        if (me != null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                SettingsCard {
                    // ifEmpty swaps an empty name for a dash, so the row never shows a blank
                    // value.
                    ValueRow("Name", me.name.ifEmpty { "—" }, "profile-name")
                    // A synthetic identity has no email row, and so no divider either, which
                    // leaves the first card with one row instead of two.
                    if (!me.identitySynthetic) {
                        RowDivider(16.dp)
                        ValueRow("Email", me.email, "profile-email")
                    }
                }
                Spacer(Modifier.height(20.dp))
                SettingsCard {
                    GlyphRow(
                        title = "Change name",
                        icon = R.drawable.ic_ms_edit,
                        tag = "profile-change-name",
                        onClick = model::onChangeNameClicked,
                    )
                    // The divider starts at GLYPH_INDENT, so it lines up with the row titles
                    // rather than with the glyphs (16 dp padding + 24 dp glyph + 12 dp spacer = 52
                    // dp).
                    RowDivider(GLYPH_INDENT)
                    if (me.identitySynthetic) {
                        // A synthetic identity can set up a real email and password.
                        GlyphRow(
                            title = "Set up sign-in",
                            icon = R.drawable.ic_ms_passkey,
                            tag = "profile-set-up-sign-in",
                            onClick = model::onSetUpSignInClicked,
                        )
                    } else {
                        // A real account gets two rows here, joined by their own divider, so this
                        // card holds three rows for a real account and two for a synthetic
                        // identity.
                        GlyphRow(
                            title = "Change email",
                            icon = R.drawable.ic_ms_mail,
                            tag = "profile-change-email",
                            onClick = model::onChangeEmailClicked,
                        )
                        RowDivider(GLYPH_INDENT)
                        GlyphRow(
                            title = "Change password",
                            icon = R.drawable.ic_ms_key_vertical,
                            tag = "profile-change-password",
                            onClick = model::onChangePasswordClicked,
                        )
                    }
                }
                // Only a synthetic identity gets the note: a real account already has an
                // email and password.
                if (me.identitySynthetic) {
                    Footer(SIGN_IN_OPTIONAL, "profile-footer")
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The sheet is composed after and outside the scrolling column, so it overlays the page
    // whatever me holds; a null sheet composes nothing.
    model.sheet?.let { ProfileSheetView(model, it) }
}

/** Tells a synthetic identity that signing in with an email and password is optional. */
private const val SIGN_IN_OPTIONAL =
    "Signing in with an email and password is optional: your code signs you in on any phone. " +
        "Set them up if you also want to sign in on the web, or to get back in if you ever lose the code."

/** 24 dp of glyph plus 12 dp of gutter, past the row's 16 dp padding. */
private val GLYPH_INDENT = 52.dp

/**
 * The modifier order matters: clickable and testTag come before padding, so the touch target and
 * the tagged node cover the full row width including its 16 dp gutters, and heightIn keeps every
 * row at least 52 dp tall.
 */
@Composable
private fun GlyphRow(title: String, @DrawableRes icon: Int, tag: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(icon, null, Modifier.size(24.dp), MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width left after the glyph and spacer.
        Text(
            title,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
        )
    }
}

/**
 * The Profile sheet: Name, Change email, Change password or Set up sign-in. The header
 * reads `Cancel | title | Save`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileSheetView(
    model: ProfileModel,
    sheet: ProfileSheet,
) {
    // skipPartiallyExpanded opens the sheet at full height, not half. A swipe or outside tap goes
    // to the same handler as the Cancel button.
    ZrBottomSheet(
        onDismissRequest = model::onSheetDismissed,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The sheet content scrolls, so the Password sheet's three fields and footers stay
        // reachable on a short screen.
        Column(
            Modifier.fillMaxWidth()
                // Expose the test tags as resource ids for UI automation.
                .semantics(mergeDescendants = false) { testTagsAsResourceId = true }
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            SheetBar(
                sheetTitle(sheet),
                {
                    TextButton(onClick = model::onSheetDismissed, modifier = Modifier.testTag("profile-cancel")) { Text("Cancel") }
                },
                {
                    // While saving, a 20 dp spinner replaces the Save button, so Save cannot be
                    // pressed again until model.saving clears. The 16 dp end padding keeps the
                    // spinner off the edge.
                    if (model.saving) {
                        CircularProgressIndicator(
                            Modifier.padding(end = 16.dp).size(20.dp).testTag("profile-saving"),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // Save stays disabled until model.canSave allows it; Cancel is always
                        // enabled.
                        TextButton(onClick = model::onSaveClicked, enabled = model.canSave, modifier = Modifier.testTag("profile-save")) { Text("Save") }
                    }
                },
                "profile-sheet-title",
            )
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Each ProfileSheet kind picks its own fields. Adding a kind needs a branch here
                // and another in sheetTitle.
                when (sheet) {
                    ProfileSheet.Name -> OutlinedTextField(
                        value = model.name,
                        onValueChange = model::onNameChanged,
                        modifier = Modifier.fillMaxWidth().testTag("profile-name-field"),
                        label = { Text("Name") },
                        singleLine = true,
                        keyboardOptions = NameKeyboard,
                    )
                    // Changing the email also asks for the current password, which is held in the
                    // same model field that the Password sheet uses.
                    ProfileSheet.Email -> {
                        EmailField(label = "New email", value = model.email, onChange = model::onEmailChanged)
                        Spacer(Modifier.height(8.dp))
                        PasswordField("Current password", model.currentPassword, "profile-current-password", model::onCurrentPasswordChanged)
                    }
                    ProfileSheet.Password -> {
                        // The repeat field feeds model.passwordsMismatch, which sheetLines turns
                        // into a mismatch footer below.
                        PasswordField("Current password", model.currentPassword, "profile-current-password", model::onCurrentPasswordChanged)
                        Spacer(Modifier.height(8.dp))
                        PasswordField("New password", model.newPassword, "profile-new-password", model::onNewPasswordChanged)
                        Spacer(Modifier.height(8.dp))
                        PasswordField("Repeat new password", model.repeatPassword, "profile-repeat-password", model::onRepeatPasswordChanged)
                    }
                    // Claim asks only for a new email and password, with no current password, and
                    // it uses model.password rather than newPassword. It shares the email field
                    // and its tag with the Email sheet; only one sheet shows at a time, so the tag
                    // stays unique on screen.
                    ProfileSheet.Claim -> {
                        EmailField("Email", model.email, model::onEmailChanged)
                        Spacer(Modifier.height(8.dp))
                        PasswordField("Password", model.password, "profile-password", model::onPasswordChanged)
                    }
                }
                // Refusal, mismatch and rule lines below the fields, shown as footers.
                sheetLines(sheet, model.errorMessage, model.passwordsMismatch).forEach { line ->
                    when (line.kind) {
                        // Refusal and mismatch lines get separate test tags and pass true to
                        // Footer, while rule lines use Footer's default.
                        SheetLineKind.Refusal -> Footer(line.text, "profile-error", true)
                        SheetLineKind.Mismatch -> Footer(line.text, "profile-mismatch", true)
                        SheetLineKind.Rule -> Footer(line.text, "profile-sheet-footer")
                    }
                }
            }
        }
    }
}

/**
 * The tag is fixed whatever the label, so both the Email and Claim sheets expose the same
 * profile-email-field node.
 */
@Composable
private fun EmailField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag("profile-email-field"),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = EmailKeyboard,
    )
}

/**
 * The caller supplies the tag because one sheet can hold up to three password fields. The Secret
 * is revealed only into the field's value, and PasswordVisualTransformation masks it on screen.
 */
@Composable
private fun PasswordField(label: String, value: Secret, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value.reveal(),
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = PasswordKeyboard,
    )
}

/**
 * As an expression when over ProfileSheet, the compiler requires a title for every kind. The Name
 * sheet is titled "Name", although its row reads "Change name".
 */
private fun sheetTitle(kind: ProfileSheet): String = when (kind) {
    ProfileSheet.Name -> "Name"
    ProfileSheet.Email -> "Change email"
    ProfileSheet.Password -> "Change password"
    ProfileSheet.Claim -> "Set up sign-in"
}

// Names start each word with a capital, without autocorrect.
private val NameKeyboard =
    KeyboardOptions(capitalization = KeyboardCapitalization.Words, autoCorrectEnabled = false)

// Email and password fields use their own keyboard types, without autocorrect.
private val EmailKeyboard =
    KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Email,
    )
/**
 * Unlike EmailKeyboard, capitalization is not set here, so it keeps the KeyboardOptions default.
 * Only autocorrect and the keyboard type are fixed.
 */
private val PasswordKeyboard =
    KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password)
