package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.ui.secret.Secret
import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.MeInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.valsalia.core.logic.NewPassword

/**
 * The account page: who the account says you are, and changing that.
 *
 * Every change is a form of its own, and only one form is open at a time. After a
 * change other than a password change, the account is read again.
 */
internal class ProfileModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val onSaved: () -> Unit = {},
) {
    // Bumped when the account is forgotten; work started before that lands on nothing.
    private var epoch = 0

    // Bumped on every visit to the page.
    private var session = 0

    // Bumped whenever a form opens or closes.
    private var sheetSession = 0

    var me: MeInfo? by mutableStateOf(null)
        private set

    var sheet: ProfileSheet? by mutableStateOf(null)
        private set

    var name by mutableStateOf("")
        private set

    var email by mutableStateOf("")
        private set

    var password by mutableStateOf(Secret(""))
        private set

    var currentPassword by mutableStateOf(Secret(""))
        private set

    var newPassword by mutableStateOf(Secret(""))
        private set

    var repeatPassword by mutableStateOf(Secret(""))
        private set

    var saving by mutableStateOf(false)
        private set

    var errorMessage: String? by mutableStateOf(null)
        private set

    // False while the repeat field is empty, so no mismatch shows before anything is typed there.
    val passwordsMismatch: Boolean
        get() =
            sheet == ProfileSheet.Password &&
                repeatPassword.reveal().isNotEmpty() &&
                newPassword.reveal() != repeatPassword.reveal()

    val canSave: Boolean
        get() {
            if (saving) return false
            return when (sheet) {
                // Compared with the account's name, or with an empty one while the account is
                // unknown.
                ProfileSheet.Name -> nameCanSave(name, me?.name ?: "")
                ProfileSheet.Email -> email.trim().isNotEmpty() && currentPassword.reveal().isNotEmpty()
                ProfileSheet.Password ->
                    passwordCanSave(currentPassword.reveal(), newPassword.reveal(), repeatPassword.reveal())
                ProfileSheet.Claim -> claimCanSave(email, password.reveal())
                null -> false
            }
        }

    /** A new visit to the page: the account is shown and no form is open. */
    fun onOpened(account: MeInfo) {
        // A re-read still in flight for an earlier visit no longer replaces me.
        session++
        me = account
        closeSheet()
    }

    /**
     * The page is left. Starting a new visit means a re-read still in flight for the old
     * one no longer changes what is shown.
     */
    fun onClosed() {
        session++
        me = null
        closeSheet()
    }

    fun onChangeNameClicked() {
        if (!openSheet(ProfileSheet.Name)) return
        // Filled after openSheet, whose clearing would otherwise blank it again.
        name = me?.name.orEmpty()
    }

    fun onChangeEmailClicked() {
        val account = me ?: return
        // Only for an account that already has a sign-in of its own.
        if (!account.identitySynthetic) openSheet(ProfileSheet.Email)
    }

    fun onChangePasswordClicked() {
        val account = me ?: return
        // Only for an account that already has a sign-in of its own.
        if (!account.identitySynthetic) openSheet(ProfileSheet.Password)
    }

    fun onSetUpSignInClicked() {
        val account = me ?: return
        // Only for an account that has no sign-in of its own yet.
        if (account.identitySynthetic) openSheet(ProfileSheet.Claim)
    }

    /** Opens a form only while the account is known and no other form is open. */
    private fun openSheet(kind: ProfileSheet): Boolean {
        // A second form never replaces an open one; the first must be closed or saved.
        if (me == null || sheet != null) return false
        sheetSession++
        clearFields()
        sheet = kind
        return true
    }

    fun onSheetDismissed() = closeSheet()

    private fun closeSheet() {
        // A save still in flight for the closed form can no longer close or fill in the
        // next one.
        sheetSession++
        sheet = null
        clearFields()
    }

    /** A new form opens blank. */
    private fun clearFields() {
        name = ""
        email = ""
        password = Secret("")
        currentPassword = Secret("")
        newPassword = Secret("")
        repeatPassword = Secret("")
        errorMessage = null
    }

    fun onNameChanged(text: String) {
        name = text
    }

    fun onEmailChanged(text: String) {
        email = text
    }

    fun onPasswordChanged(text: String) {
        password = Secret(text)
    }

    fun onCurrentPasswordChanged(text: String) {
        currentPassword = Secret(text)
    }

    fun onNewPasswordChanged(text: String) {
        newPassword = Secret(text)
    }

    fun onRepeatPasswordChanged(text: String) {
        repeatPassword = Secret(text)
    }

    fun onSaveClicked() {
        val kind = sheet ?: return
        // canSave is false while a save is in flight, so a second click starts nothing until the
        // first one ends.
        if (!canSave) return
        saving = true
        errorMessage = null
        when (kind) {
            ProfileSheet.Name -> {
                val wanted = name.trim()
                save(kind, what = "the name changed", refused = "the name change",
                    fallback = TEXT_NAME_FAILED) { it.changeName(wanted) }
            }
            ProfileSheet.Email -> {
                val wanted = email.trim()
                // Values are taken now, because closing or reopening a form clears the fields
                // before the call runs.
                val current = currentPassword
                save(kind, what = "an email change started", refused = "the email change",
                    fallback = TEXT_EMAIL_FAILED) { it.changeEmail(wanted, current.reveal()) }
            }
            ProfileSheet.Password -> {
                val current = currentPassword
                val fresh = newPassword
                save(kind, what = "the password changed", refused = "the password change",
                    fallback = TEXT_PASSWORD_FAILED) { it.changePassword(current.reveal(), fresh.reveal()) }
            }
            ProfileSheet.Claim -> {
                // trimSpaces here, where the email form uses trim.
                val wanted = email.trimSpaces()
                val secret = password
                save(kind, what = "sign-in set up", refused = "the sign-in set-up",
                    fallback = TEXT_CLAIM_FAILED) { it.claimIdentity(wanted, secret.reveal()) }
            }
        }
    }

    private fun save(kind: ProfileSheet, what: String, refused: String, fallback: String, call: suspend (CentralClient) -> Unit) {
        val account = epoch
        val form = sheetSession
        val page = session
        scope.launch {
            try {
                central.call { call(it) }
                // A save that lands after a forget is neither logged nor reported to the host.
                if (account != epoch) return@launch
                Log.i(TAG, "profile: $what")

                // A successful save closes the form, if it is still the one that was saved.
                if (form == sheetSession) closeSheet()
                // Cleared before the re-read so the page is usable meanwhile; the finally clearing
                // it again changes nothing.
                saving = false

                // Every change but a password change is read back from the account.
                if (kind != ProfileSheet.Password) refresh(page, account)
            } catch (e: CancellationException) {
                // Cancellation of the scope goes on up rather than counting as a refused change.
                throw e
            } catch (e: Exception) {
                // Nothing is reported once the account has been forgotten.
                if (account == epoch) {
                    // Only the exception class is logged, not its message.
                    Log.w(TAG, "profile: $refused was refused (${e.javaClass.simpleName})")
                    // The error shows only on the form that was saved, never on one opened after
                    // it.
                    if (form == sheetSession) errorMessage = accountMessage(e, fallback)
                }
            } finally {
                // After the account is forgotten, a newer save may already hold saving; clearing
                // it here would free that one early.
                if (account == epoch) saving = false
            }
        }
    }

    /**
     * Read the account again, if the page is still on the same visit. If that read fails,
     * what is on screen stays. The host hears of the save unless the account has been
     * forgotten meanwhile.
     */
    private suspend fun refresh(page: Int, account: Int) {
        if (page == session) {
            try {
                val fresh = central.call { it.meInfo() }
                // Checked again after the read, since a forget or a new visit may have come while
                // it ran.
                if (account == epoch && page == session) {
                    me = fresh
                    Log.i(TAG, "profile: the account read again")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "profile: the account could not be read again (${e.javaClass.simpleName})")
            }
        }

        // The host hears of the save even when the re-read was skipped or failed.
        if (account == epoch) onSaved()
    }

    /** Forget the account and the page, so work still in flight for it lands on nothing. */
    fun forget() {
        // Bumped first, so a save still in flight no longer touches this page.
        epoch++
        onClosed()
        // Needed because the finally of a save from before the bump no longer clears saving.
        saving = false
    }

    companion object {
        private const val TAG = "ValsaLiaUI"
        const val TEXT_NAME_FAILED = "Couldn't save your name. Please try again."
        const val TEXT_EMAIL_FAILED = "Couldn't change your email. Please try again."
        const val TEXT_PASSWORD_FAILED = "Couldn't change your password. Please try again."
        const val TEXT_CLAIM_FAILED = "Couldn't set up email sign-in. Please try again."
    }
}

/**
 * The pure decisions — what the Save buttons enable on, trimming,
 * what a sheet says when it cannot help you.
 *
 * Pure functions over plain values, so they are unit-testable without a
 * screen, a fake, or a runner.
 */

/** The name can be saved if, trimmed, it is present and different from the current one. */
fun nameCanSave(field: String, current: String): Boolean {
    // Only the field is trimmed; current is compared as given, so a field of "Ann " against a
    // current of "Ann" cannot be saved.
    val name = field.trim()
    return name.isNotEmpty() && name != current
}

/**
 * What a new password takes to be saved: a current password, a new one
 * long enough, and the repeat matching it.
 */
fun passwordCanSave(current: String, new: String, repeat: String): Boolean =
    current.isNotEmpty() && NewPassword.isLongEnough(new) &&
        new == repeat

/** What the claimed account needs to be sent — an address, and a password worth having. */
fun claimCanSave(email: String, password: String): Boolean =
    email.trimSpaces().isNotEmpty() && NewPassword.isLongEnough(password)

/** Trims tabs and space separators from both ends. */
fun String.trimSpaces(): String = trim { it == ' ' || it == '	' || it.category == CharCategory.SPACE_SEPARATOR }

/** The lines a sheet gives you, in order: the refusal or the mismatch first, then the sheet's rule. */
fun sheetLines(kind: ProfileSheet, error: String?, mismatch: Boolean): List<SheetLine> {
    val lines = mutableListOf<SheetLine>()
    // An error takes the place of the mismatch line, so at most one of the two is shown.
    when {
        error != null -> lines.add(SheetLine(SheetLineKind.Refusal, error))
        mismatch -> lines.add(SheetLine(SheetLineKind.Mismatch, "Passwords don't match."))
    }
    // The rule line is left out only when the email sheet shows a refusal.
    if (error == null || kind != ProfileSheet.Email) {
        // Name has no rule, so its sheet gets no rule line.
        sheetRule(kind)?.let { lines.add(SheetLine(SheetLineKind.Rule, it)) }
    }
    return lines
}

fun sheetRule(kind: ProfileSheet): String? = when (kind) {
    ProfileSheet.Name -> null
    ProfileSheet.Email ->
        "A confirmation link goes to the new address. Nothing changes until you follow it."
    ProfileSheet.Password -> "At least 8 characters."
    ProfileSheet.Claim ->
        "At least 8 characters. We'll send a link to confirm the address."
}
