package com.valsalia.android.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.settings.forgetUnsentWithTheMarks
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.DeviceStoreException
import com.valsalia.android.ui.settings.SettingsModel
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.logic.InviteCodeInput
import com.valsalia.core.logic.LoginFlow
import com.valsalia.core.models.LoginResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class AppViewModel(
    private val store: DeviceStore,
    private val guardedCentral: CentralAccess,
    private val access: AccountAccess,
    /** The Settings screen's state and actions. */
    val settings: SettingsModel,
) : ViewModel() {

    private suspend fun redeemWithCode(email: String, password: String) {
        val normalized = InviteCodeInput.normalized(code)
        // A code that normalizes to nothing sends no request and shows no message.
        if (normalized.isEmpty()) return
        enroll(Door.Code, email) { key, handsetId ->
            guardedCentral.call { central ->
                central.redeemCode(normalized, email, password, key, handsetId)
            }
        }
    }

    fun backFromInviteInfo() {
        errorMessage = null
        inviteInfo = null
    }

    suspend fun signInWithAccount() {
        if (email.isEmpty() || password.isEmpty()) return
        // Captured once, so the login and the kept email use the value checked above even if the
        // field changes during the request.
        val emailValue = email
        enroll(Door.Account, emailValue) { key, handsetId ->
            guardedCentral.call { central ->
                central.login(emailValue, password, key, handsetId)
            }
        }
    }

    /**
     * The enrolment conversation, through LoginFlow: a fresh device key,
     * the login, and only then: store the token, store the key, switch
     * screens. Any failure leaves the screen as it is, with the friendly
     * message.
     * The login is the only thing that differs between the doors, so it is
     * passed in, given the key and the handset id.
     *
     * A busy OR a consent screen showing is a guard, not only the button's
     * enabled state.
     */
    private suspend fun enroll(
        door: Door,
        email: String,
        login: suspend (key: String, handsetId: String) -> LoginResponse,
    ) {
        // Each call is guarded here, so a second tap or a call made while the consent screen shows
        // does nothing.
        if (busy) return
        if (screen == Screen.Consent) return

        lastDoor = door
        busy = true
        errorMessage = null
        try {
            val handsetId = store.handsetID()
            // Stops before a key is generated or anything is sent.
            if (handsetId == null) {
                Log.w("ValsaLiaUI", "sign-in stopped before any request: no handset id")
                errorMessage = "Couldn't read or save this device's ID. Try again."
                return
            }
            val enrolment = LoginFlow.enroll({ generateDeviceKey() }) { key -> login(key, handsetId) }

            // Runs before the new token and key are saved. Its own failures are logged inside and
            // never stop the saving.
            forgetUnsentAtEnrolment()
            store.saveDeviceToken(enrolment.response.deviceToken)
            store.saveWGPrivateKey(enrolment.privateKeyRaw)
            // Only after an enrolment succeeded: a typo on a failed sign-in
            // is not remembered.
            if (door == Door.Account || email.isNotEmpty()) keepTheLastEmail(email)
            settings.noteEnrolment(enrolment.response.role)
            revokedRemotely = false
            revokeSignOutFailed = false
            refreshScreen()
            startEventsIfDue()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A store failure while saving gets the saving wording. Central and network failures
            // keep their own.
            errorMessage = friendlyMessageOf(e, "Couldn't save your sign-in on this device. Try again.")
        } finally {
            // Cleared on every exit: early return, failure and cancellation alike.
            busy = false
        }
    }

    /**
     * A failure here is logged only and does not undo a sign-in that succeeded.
     */
    private fun keepTheLastEmail(email: String) {
        try {
            store.saveLastLoginEmail(email)
        } catch (e: Exception) {
            Log.w(
                "ValsaLiaUI",
                "sign-in: the last email could not be kept (${e.javaClass.simpleName})",
            )
        }
    }

    /**
     * Enrolment forgets the settings changes that were not sent yet, with
     * their marks, and counts the settings as synced.
     * A failure is logged only: the enrolment that calls this has already
     * changed the identity, and losing the unsent count here must not be
     * reported as losing a sign-in that succeeded.
     */
    private suspend fun forgetUnsentAtEnrolment() {
        try {
            // Once the login has succeeded, the forgetting runs to completion on IO even if the
            // sign-in is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                store.settings { current ->
                    current.forgetUnsentWithTheMarks()
                    store.settingsSynced = true
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(
                "ValsaLiaUI",
                "sign-in: the settings' unsent count could not be forgotten (${e.javaClass.simpleName})",
            )
        }
    }

    /** Any failure of this process as one friendly sentence: the typed
     *  central errors, the unreachable check, a store failure, the raw
     *  text as a last. A failed saving takes its own wording when given. */
    private fun friendlyMessageOf(e: Exception, storeText: String? = null): String = when (e) {
        is CentralClientError -> e.friendlyMessage()
        is CentralUnreachable ->
            "Can't reach ValsaLia. This network isn't answering yet. " +
            "Check the connection, then ask again."
        is DeviceStoreException -> storeText ?: CentralClientError.Transport(e.toString()).friendlyMessage()
        else -> CentralClientError.Transport(e.toString()).friendlyMessage()
    }

}

/** The two ways to sign in. */
private enum class Door { Account, Code }
