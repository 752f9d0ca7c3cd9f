/*
 * Draws the sign-in screen from AppViewModel state and sends every tap and edit back to the view
 * model. SignInScreen keeps two saveable flags. When either is set, it hands the whole screen to
 * the QR scanner or a legal document; otherwise it lays out a code card and an account card.
 * InviteCodeCard picks one of three layouts from whether an invite is loaded and which shape it
 * has. Both cards show vm.errorMessage only when vm.lastDoor names their own Door, so one shared
 * error never appears in both places.
 */
package com.valsalia.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.brand.Brand
import com.valsalia.android.ui.brand.BrandWordmark
import com.valsalia.android.ui.brand.WordmarkSize
import com.valsalia.android.ui.brand.markInColour
import com.valsalia.android.ui.legal.LegalDocument
import com.valsalia.android.ui.legal.LegalDocumentScreen
import com.valsalia.android.ui.qr.QrResult
import com.valsalia.android.ui.qr.QrScannerScreen
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.core.logic.AccountLinks
import com.valsalia.core.logic.NewPassword
import com.valsalia.core.models.InviteInfo
import okhttp3.HttpUrl

// Sign-in screen: a card for a sign-in or invite code (typed or scanned), a card
// for email and password, and links to the legal documents.

// The gold of the links and the scan button: the brand's route colour.
private val ZrGold: Color = Brand.ROUTE_BETA

/**
 * Built once, when the file's top-level values are first used. If it is null, AccountCard leaves
 * out the forgot-password link instead of showing a dead button.
 */
private val forgotPasswordURL: HttpUrl? = AccountLinks.forgotPassword("https://manage.service.example")

// Autocorrect is off on every sign-in field.
private val CodeKeyboard = KeyboardOptions(
    capitalization = KeyboardCapitalization.Characters,
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Ascii,
)

private val EmailKeyboard = KeyboardOptions(
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Email,
)

/**
 * Used as it stands in the account card. The invite form copies it with ImeAction.Done, so only
 * there does the keyboard's Done key submit.
 */
private val PasswordKeyboard = KeyboardOptions(
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Password,
)

/**
 * onOpenUrl lets a caller replace how links are opened. When it is null, a remembered ACTION_VIEW
 * launcher is used instead.
 */
@Composable
fun SignInScreen(
    viewModel: AppViewModel,
    onOpenUrl: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Default opens the link in whatever app handles it.
    val openUrl: (String) -> Unit = onOpenUrl ?: remember<(String) -> Unit>(context) { { url: String ->
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.w("SignInScreen", "no activity to open $url")
        }
    } }
    // Saveable, so an open scanner or legal document survives a configuration change such as
    // rotation.
    var showQr by rememberSaveable { mutableStateOf(false) }
    var legalDocument by rememberSaveable { mutableStateOf<LegalDocument?>(null) }

    // The scanner takes over the whole screen, and the return below keeps the cards from being
    // composed under it. It is checked before legalDocument, so it wins if both are set.
    if (showQr) {
        // Registered only while the scanner is shown, so system back closes the scanner instead of
        // leaving the sign-in screen.
        BackHandler { showQr = false }
        // The scanner is closed first in every case. If QrResult.resolve gives null, the scan is
        // dropped silently and the form comes back. Otherwise the code is written into vm.code and
        // checked at once, just as if it had been typed and Continue pressed.
        QrScannerScreen(
            onCode = { raw ->
                showQr = false
                QrResult.resolve(raw)?.let { code ->
                    viewModel.code = code
                    viewModel.onCheckCodeClicked()
                }
            },
            onCancel = { showQr = false },
        )
        return
    }

    // Same takeover pattern as the scanner. Clearing legalDocument, by back or by the screen's own
    // back action, recomposes into the normal layout.
    legalDocument?.let { document ->
        BackHandler { legalDocument = null }
        LegalDocumentScreen(document, onBack = { legalDocument = null })
        return
    }

    // With verticalScroll, Arrangement.Center centres the content when it fits and lets it scroll
    // when it does not, for example on a short screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))

        val c = ZrPalette.current
        Image(
            imageVector = Brand.markInColour(c),
            contentDescription = null,
            modifier = Modifier.size(64.dp).testTag("signin-mark"),
        )
        Spacer(Modifier.height(10.dp))
        BrandWordmark(WordmarkSize.LARGE_TITLE)

        // Shown after this device was signed out remotely.
        if (viewModel.revokedRemotely) {
            Spacer(Modifier.height(16.dp))
            Text(
                "This device was signed out of your account.",
                modifier = Modifier.fillMaxWidth().testTag("signin-revoked"),
                textAlign = TextAlign.Center,
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }

        Spacer(Modifier.height(32.dp))

        // Passing null, not an empty lambda, lets SignInCard's header show only the title once an
        // invite is loaded.
        SignInCard(
            title = "Have a code",
            // Scanning is offered only while no invite is loaded.
            trailing = if (viewModel.inviteInfo == null) {
                {
                    TextButton(onClick = { showQr = true }, modifier = Modifier.testTag("signin-scan")) {
                        Icon(Icons.Default.QrCodeScanner, contentDescription = null, tint = ZrGold, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Scan QR code", color = ZrGold, fontSize = 14.sp)
                    }
                }
            } else null,
        ) { InviteCodeCard(viewModel) }

        Spacer(Modifier.height(24.dp))

        SignInCard(title = "Have an account") {
            AccountCard(viewModel, openUrl)
        }

        Spacer(Modifier.height(24.dp))
        // Each pair is a link title and its action. An action only sets legalDocument, and the
        // next recomposition takes the full-screen branch above.
        SignInFooterLinks(
            listOf(
                LegalDocument.Terms.linkTitle to { legalDocument = LegalDocument.Terms },
                LegalDocument.PrivacyPolicy.linkTitle to { legalDocument = LegalDocument.PrivacyPolicy },
            ),
        )
    }
}

@Composable
private fun SignInFooterLinks(links: List<Pair<String, () -> Unit>>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // A separator dot goes before every link except the first, so two links render as "title ·
        // title".
        links.forEachIndexed { index, (title, action) ->
            if (index > 0) {
                Text(
                    "\u00b7",
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            // The tag is chosen by comparing the title with the Terms title. Any other title, not
            // only the privacy one, gets "signin-privacy".
            TextButton(
                onClick = action,
                modifier = Modifier.testTag(if (title == LegalDocument.Terms.linkTitle) "signin-terms" else "signin-privacy"),
            ) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    textDecoration = TextDecoration.Underline,
                )
            }
        }
    }
}

@Composable
private fun InviteCodeCard(vm: AppViewModel) {
    // info is read once, so every branch below tests the same value.
    val info = vm.inviteInfo
    // An error only shows in the place it happened.
    val error = vm.errorMessage.takeIf { vm.lastDoor == Door.Code }

    when {
        // No invite loaded yet: a code field and a button.
        info == null -> {
            // Disabled while a code check runs, so the code cannot change under a request already
            // sent.
            OutlinedTextField(
                value = vm.code,
                onValueChange = { vm.code = it },
                label = { Text("Enter your sign-in code") },
                singleLine = true,
                enabled = !vm.checkingCode,
                keyboardOptions = CodeKeyboard,
                modifier = Modifier.fillMaxWidth().testTag("signin-code"),
                colors = signInFieldColors(),
            )
            error?.let { ErrorText(it) }
            Spacer(Modifier.height(12.dp))
            // Example: a code of "   " is blank, so Continue stays disabled. Any visible character
            // enables it unless a check is already running.
            val enabled = !vm.checkingCode && vm.code.isNotBlank()
            Button(
                onClick = vm::onCheckCodeClicked,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner replaces the label while the button is disabled, which shows the
                // check is in progress.
                if (vm.checkingCode) BusySpinner() else Text("Continue")
            }
        }

        // Nothing to fill in: read it, and say yes or no.
        info.joinsByCodeAlone -> {
            // This branch shows no fields, only the invite's subtitle, any error, and a confirm
            // button.
            Text(inviteSubtitle(info), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            error?.let { ErrorText(it) }
            Button(
                onClick = vm::onConfirmCodeOnlyClicked,
                enabled = !vm.busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (vm.busy) BusySpinner() else {
                    // CreatesAccount gets "Create account". Any other shape that joins by code
                    // alone gets "Add this device".
                    Text(if (info.shape == InviteInfo.Shape.CreatesAccount) "Create account" else "Add this device")
                }
            }
            BackLink(vm)
        }

        // The one shape that needs typing: an email and a password.
        else -> {
            // Reached only when info is non-null and joinsByCodeAlone is false, the case that
            // needs an email and a password.
            Text(inviteSubtitle(info), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = vm.inviteEmail,
                onValueChange = { vm.inviteEmail = it },
                label = { Text("Email") },
                singleLine = true,
                enabled = !vm.busy,
                keyboardOptions = EmailKeyboard,
                modifier = Modifier.fillMaxWidth().testTag("signin-invite-email"),
                colors = signInFieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            // Recomputed on each recomposition from the current field values. The keyboard's Done
            // action and the Create account button both use it, so the two cannot disagree.
            val canSubmit = inviteFormCanSubmit(vm.inviteEmail, vm.invitePassword)
            // The Done action is not gated by the button's enabled flag. It therefore repeats the
            // canSubmit and busy checks itself before submitting.
            OutlinedTextField(
                value = vm.invitePassword,
                onValueChange = { vm.invitePassword = it },
                label = { Text("Password") },
                singleLine = true,
                enabled = !vm.busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = PasswordKeyboard.copy(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (canSubmit && !vm.busy) vm.onConfirmCodeFormClicked()
                }),
                modifier = Modifier.fillMaxWidth().testTag("signin-invite-password"),
                colors = signInFieldColors(),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "At least 8 characters.",
                modifier = Modifier.testTag("signin-invite-password-hint"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            error?.let { ErrorText(it) }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = vm::onConfirmCodeFormClicked,
                // Disabled until both fields can pass.
                enabled = !vm.busy && canSubmit,
                modifier = Modifier.fillMaxWidth().testTag("signin-invite-create"),
            ) {
                if (vm.busy) BusySpinner() else Text("Create account")
            }
            BackLink(vm)
        }
    }
}

@Composable
private fun AccountCard(
    vm: AppViewModel,
    onOpenUrl: (String) -> Unit,
) {
    // Same per-card filter as InviteCodeCard, but for Door.Account.
    val error = vm.errorMessage.takeIf { vm.lastDoor == Door.Account }

    OutlinedTextField(
        value = vm.email,
        onValueChange = { vm.email = it },
        label = { Text("Email") },
        singleLine = true,
        enabled = !vm.busy,
        keyboardOptions = EmailKeyboard,
        modifier = Modifier.fillMaxWidth().testTag("signin-email"),
        colors = signInFieldColors(),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = vm.password,
        onValueChange = { vm.password = it },
        label = { Text("Password") },
        singleLine = true,
        enabled = !vm.busy,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = PasswordKeyboard,
        modifier = Modifier.fillMaxWidth().testTag("signin-password"),
        colors = signInFieldColors(),
    )

    error?.let { ErrorText(it) }
    Spacer(Modifier.height(12.dp))
    // Unlike the invite form, this only needs non-blank fields; no password length is checked
    // here.
    Button(
        onClick = vm::onSignInWithAccountClicked,
        enabled = !vm.busy && vm.email.isNotBlank() && vm.password.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The spinner appears only when the busy work started from this card. A busy invite action
        // still disables this button but leaves its label showing.
        if (vm.busy && vm.lastDoor == Door.Account) BusySpinner() else Text("Sign in")
    }

    // The link is shown only when a forgot-password URL could be built.
    forgotPasswordURL?.let { url ->
        TextButton(
            onClick = { onOpenUrl(url.toString()) },
            modifier = Modifier.fillMaxWidth().testTag("signin-forgot-password"),
        ) {
            Text("Forgot password?", color = ZrGold, fontSize = 13.sp)
        }
    }
}

/**
 * A plain, non-composable function, so it can be checked without a UI. Example: an email of "  "
 * gives false whatever the password is. A non-blank email passes only if NewPassword.isLongEnough
 * accepts the password.
 */
fun inviteFormCanSubmit(email: String, password: String): Boolean =
    email.isNotBlank() && NewPassword.isLongEnough(password)

@Composable
private fun BackLink(vm: AppViewModel) {
    // Used only in the two branches that have a loaded invite, where it leads back through
    // vm.backFromInviteInfo.
    TextButton(onClick = vm::backFromInviteInfo, modifier = Modifier.fillMaxWidth()) {
        Text("Back", color = ZrGold, fontSize = 13.sp)
    }
}

@Composable
private fun ErrorText(message: String) {
    // The spacer sits inside, so callers add no gap of their own, and a null error leaves no empty
    // space.
    Spacer(Modifier.height(8.dp))
    Text(message, color = MaterialTheme.colorScheme.error)
}

/**
 * Field fill: translucent black in dark mode, white in light mode.
 */
fun signInFieldFill(dark: Boolean): Color =
    if (dark) Color.Black.copy(alpha = 0.28f) else Color.White

/**
 * Colours shared by the sign-in fields: the palette's fill in every state and a faint
 * border when unfocused or disabled.
 */
@Composable
private fun signInFieldColors() = run {
    val palette = ZrPalette.current
    val fill = signInFieldFill(palette.dark)
    // Focused and error borders are not passed, so they keep the library's default colours.
    val faint = palette.label.copy(alpha = 0.10f)
    OutlinedTextFieldDefaults.colors(
        focusedContainerColor = fill,
        unfocusedContainerColor = fill,
        disabledContainerColor = fill,
        errorContainerColor = fill,
        unfocusedBorderColor = faint,
        disabledBorderColor = faint,
    )
}

@Composable
private fun BusySpinner() {
    // The height is capped at 18dp so the spinner fits inside a button without making it taller
    // than its text label.
    CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp)
}

@Composable
private fun SignInCard(
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = ZrPalette.current
    // Fill and border are the palette's label colour at low alpha, so the card follows light and
    // dark palettes without colours of its own.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = c.label.copy(alpha = 0.05f)),
        border = BorderStroke(0.5.dp, c.label.copy(alpha = 0.08f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
                // SpaceBetween pushes the trailing content to the right edge. Without it, the
                // title sits alone on the left.
                trailing?.invoke()
            }
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * The name is trimmed first, so a name of only spaces counts as empty and gets the generic
 * sentence. The when is an expression and has no else, so it must list every shape; a new shape
 * would not compile until it gets a message here.
 */
private fun inviteSubtitle(info: InviteInfo): String {
    val name = info.name.trim()
    return when (info.shape) {
        InviteInfo.Shape.CreatesAccount ->
            if (name.isEmpty()) "This code creates a new account on this device."
            else "You've been invited as $name. This code creates the account on this device."
        InviteInfo.Shape.JoinsExistingAccount ->
            if (name.isEmpty()) "This device will be added to the code's account."
            else "This device will be added to $name's account."
        InviteInfo.Shape.NeedsForm ->
            if (name.isEmpty()) "Create your account." else "You've been invited as $name. Create your account."
    }
}
