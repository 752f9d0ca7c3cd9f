package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.settings.SettingsSync
import com.valsalia.android.store.DeviceStore
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.models.DeviceStats
import com.valsalia.core.models.FamilyMember
import com.valsalia.core.models.MeInfo
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.valsalia.core.logic.AccountStatus
import com.valsalia.core.logic.memberLabelForParent

/**
 * Drives the Settings tab: the hub's account, device and traffic rows and the pages reached
 * from it.
 *
 * Every read records the epoch it began in and drops its answer if [forget] ran in between;
 * the device count and traffic summary also drop answers overtaken by a newer read.
 */
class SettingsModel(
    internal val central: CentralAccess,
    private val scope: CoroutineScope,
    private val signOut: suspend () -> Unit,
    /**
     * Whether this device is already known to be signed out of the account; deleting is then
     * refused.
     */
    private val knownRevoke: () -> Boolean = { false },
    store: DeviceStore,
    clock: () -> Long = { System.currentTimeMillis() },
    cacheDir: File? = null,
    vpnHost: VpnHost,
    sync: SettingsSync? = null,
    /** Called with each account answer read. */
    private val onAccount: (MeInfo) -> Unit = {},
    /** Called with each failure to read the account. */
    private val onRefusal: (Throwable) -> Unit = {},
) {
    /** The page showing inside the tab. [SettingsPage.Hub] is the tab's root. */
    var page: SettingsPage by mutableStateOf(SettingsPage.Hub)
        private set

    /** The models of the pages reached from the hub. */
    val accountCode: AccountCodeModel = AccountCodeModel(central, scope)
    // Given loadDeviceCount so the devices page can refresh the hub's count.
    val devices: DevicesModel = DevicesModel(central, scope, { loadDeviceCount() })
    // Passed as a function so the history reads the role current at each use, not the one at
    // construction.
    val signInHistory: SignInHistoryModel = SignInHistoryModel(central, scope, { me?.role })

    /** Family row on the hub. */
    val familyRow: FamilyRowModel = FamilyRowModel(central, scope)
    val family: FamilyModel = FamilyModel(central, scope) { onFamilyChanged() }
    val member: MemberModel = MemberModel(central, scope, family, { onFamilyChanged() }) {
        // A deleted member leaves its page unless the add flow handles it.
        if (!add.onMemberDeleted()) onBackFromMember()
    }
    internal val traffic: TrafficModel = TrafficModel(central, scope)
    internal val share: ShareModel = ShareModel(central, scope, store, clock, cacheDir)
    // The role is passed as a function, so the add flow sees the current accountRole, including an
    // enrolled role before the account is read.
    internal val add: AddModel = AddModel({ accountRole }, object : AddDoorPages {
        override fun openCode() = accountCode.onOpened()
        override fun closeCode() = accountCode.onClosed()
        override fun openFamily() { family.onOpened(); family.onAddClicked() }
        override fun closeFamily() = family.onClosed()
        override fun openInvite() = share.onOpened()
        override fun closeInvite() = share.onClosed()
        override fun openDevices() = devices.onOpened()
        override fun closeDevices() = devices.onClosed()
        override fun openSignIns() = signInHistory.onOpened()
        override fun closeSignIns() = signInHistory.onClosed()
        override fun openMember(id: Long) = member.onOpened(id)
        override fun closeMember() = member.onClosed()
    })
    internal val profile: ProfileModel = ProfileModel(central, scope) { onProfileSaved() }
    val feedback: FeedbackModel = FeedbackModel(central, scope)
    val vpn: VpnModel = VpnModel(central, scope, store, vpnHost, sync)

    /** This account as the service last answered. Null until its fetch lands. */
    var me: MeInfo? by mutableStateOf(null)
        private set

    /** The profile's last failure, cleared on the next fetch. */
    var profileError: String? by mutableStateOf(null)
        private set

    var profileLoading: Boolean by mutableStateOf(false)
        private set

    /** The device count shown on the hub's Your devices row. */
    var deviceCount: Int? by mutableStateOf(null)
        private set
    var deviceCountLoading: Boolean by mutableStateOf(false)
        private set
    var trafficSummary: String? by mutableStateOf(null)
        private set
    var trafficSummaryLoading: Boolean by mutableStateOf(false)
        private set

    /** While set, a second tap does nothing. */
    var resendingVerification: Boolean by mutableStateOf(false)
        private set

    var resendMessage: String? by mutableStateOf(null)
        private set
    var cancelingEmailChange: Boolean by mutableStateOf(false)
        private set

    var cancelEmailChangeError: String? by mutableStateOf(null)
        private set

    var preparingDelete: Boolean by mutableStateOf(false)
        private set
    var confirmingDelete: Boolean by mutableStateOf(false)
        private set
    var deletingAccount: Boolean by mutableStateOf(false)
        private set
    var deleteAccountError: String? by mutableStateOf(null)
        private set

    /** The role last enrolled, used by [accountRole] until the account is read. */
    private var enrolledRole: String? by mutableStateOf(null)
    var deleteAnswerLost: Boolean by mutableStateOf(false)
        private set
    var deleteTakesMembers: List<FamilyMember> by mutableStateOf(emptyList())
        private set
    var deleteTakesUnknownMembers: Boolean by mutableStateOf(false)
        private set

    internal val onScreen: Boolean
        get() = visible

    internal val devicesOpenedFromCode: Boolean
        get() = devicesFromCode

    /**
     * The account's role: the last fetch's answer if it has landed, otherwise the role last
     * enrolled.
     */
    val accountRole: String?
        get() = me?.role ?: enrolledRole

    /**
     * Whether the hub shows the family row: the account's role has a family and the row is not
     * unavailable.
     */
    val showsFamily: Boolean
        get() = AccountRoles.hasFamily(me?.role) && !familyRow.unavailable

    /** The delete warning's text, naming the members taken along with the account. */
    val deleteMessage: String
        get() = deleteAccountMessage(deleteTakesMembers, deleteTakesUnknownMembers)

    private var visible = false
    private var devicesFromCode = false
    private var familyRowAsked = false
    private var familyRowStale = false

    /** Bumped by [forget]; answers to reads begun in an older epoch are dropped. */
    private var epoch = 0

    /** Whether the account has been asked for already. */
    private var accountRequested = false

    /** Set when the account should be read again once the running load ends. */
    private var profileStale = false

    // Generations of traffic summary reads.
    private var trafficReads = 0

    fun loadAccountOnce() {
        if (accountRequested) return
        // Set before launching, so a second call never starts a second read, even while the first
        // is still running.
        accountRequested = true
        scope.launch { loadProfile() }
    }

    /**
     * Notes the role of an enrolment that just answered, for [accountRole]'s sake while the
     * account is still unknown. Null or empty is ignored.
     */
    fun noteEnrolment(role: String?) {
        if (!role.isNullOrEmpty()) enrolledRole = role
    }

    /** Reads the account again, even one already loaded. */
    fun reloadAccount() {
        // Guarding the fetch alone is not enough: a second Retry tap would still reset the error
        // a fetch has just reported.
        if (profileLoading) return
        // Also marks the account as asked for, so a later loadAccountOnce does not start one more
        // read.
        accountRequested = true
        profileError = null
        scope.launch { loadProfile() }
    }

    /** The tab is opening or returning. */
    fun onOpened() {
        // Reopening the tab starts with the add flow's pages shut.
        add.onClosed()
        // Every page reopens from the hub.
        closeDevicePages()
        closeFamilyPages()
        if (page == SettingsPage.YourCode) accountCode.onClosed()
        if (page == SettingsPage.Traffic) traffic.onClosed()
        closeProfilePages()
        // Set only after the close calls above, which each test the page that was showing.
        page = SettingsPage.Hub
        visible = true
        familyRow.reset()
        // The hub's old figures are blanked so they are not shown before reload's answers land.
        trafficSummary = null
        deviceCount = null
        // Cleared so the account read started by reload can still ask for the family row if it is
        // not asked for here.
        familyRowAsked = false
        familyRowStale = false
        resendMessage = null
        cancelEmailChangeError = null
        deleteAccountError = null
        confirmingDelete = false
        vpn.onOpened()
        reload()
    }

    /** The tab is being left. */
    fun onClosed() {
        visible = false
    }

    /** Every floating page closes with the tab: it re-opens from the hub the next time. */
    fun onTabLeft() {
        // Unlike forget, this keeps the loaded account and hub figures; only the pages and
        // visibility reset.
        closeDevicePages()
        closeFamilyPages()
        if (page == SettingsPage.YourCode) accountCode.onClosed()
        if (page == SettingsPage.Traffic) traffic.onClosed()
        if (page == SettingsPage.Profile) profile.onClosed()
        if (page == SettingsPage.Feedback) feedback.onSetAside()
        page = SettingsPage.Hub
        visible = false
    }

    /** Reads the account again, logging why. */
    fun readAccountAgain(why: String) {
        Log.i(TAG, "settings: the account read again — $why")
        // A load already running reads the account once more when it ends.
        profileStale = true
        // If no load is running, this launch does the read and clears the flag. If one is running,
        // this launch returns at once and the running load reads again when it ends.
        scope.launch { loadProfile() }
    }

    /** Reloads the hub's device count, traffic summary, family row and account. */
    fun reload() {
        loadDeviceCount()
        loadTrafficSummary()
        // The device count and traffic summary have already been asked for. Only the family row
        // and the account read wait on a load in flight.
        if (profileLoading) return // guarding the fetch alone is not enough, as above
        profileError = null
        // showsFamily is false while the account is unknown. loadProfile then asks for the row
        // once the role arrives, guided by familyRowAsked.
        if (showsFamily) loadFamilyRow()
        scope.launch { loadProfile() }
    }

    /** Asks the family row to load. */
    private fun loadFamilyRow() {
        familyRowAsked = true
        familyRow.load()
    }

    /** A family change reloads the row only while the hub is on screen; otherwise it is marked stale. */
    private fun onFamilyChanged() {
        if (visible && page == SettingsPage.Hub) {
            if (showsFamily) loadFamilyRow()
        } else {
            familyRowStale = true
        }
    }

    // Generation counter for device count reads. Each read compares its own number with this when
    // it lands.
    private var counts = 0

    /**
     * Counts the devices for the hub's Your devices row. Only the newest read of the current
     * epoch lands.
     */
    private fun loadDeviceCount() {
        deviceCountLoading = true
        val asked = epoch
        // Example: reads 3 and 4 are in flight and 3 answers last. Its count is dropped and it
        // leaves deviceCountLoading alone, so only read 4 sets the number and clears the flag.
        val count = ++counts
        scope.launch {
            try {
                val devices = central.call { it.myDeviceList() }
                if (asked == epoch && count == counts) deviceCount = devices.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed count keeps whatever number was shown before, or null after the tab
                // opened.
                Log.w(TAG, "settings: the devices could not be counted (${e.javaClass.simpleName})")
            } finally {
                if (asked == epoch && count == counts) deviceCountLoading = false
            }
        }
    }

    /** Reads the traffic summary shown on the hub. */
    private fun loadTrafficSummary() {
        trafficSummaryLoading = true
        val asked = epoch
        // Same generation rule as the device count: only the newest read of the epoch sets the
        // summary or clears its loading flag.
        val read = ++trafficReads
        scope.launch {
            try {
                val stats: DeviceStats = central.call { it.myStats() }
                if (asked == epoch && read == trafficReads) {
                    trafficSummary = trafficSummaryText(stats)
                    Log.i(TAG, "settings: the traffic summary read")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "settings: the traffic summary could not be read (${e.javaClass.simpleName})")
            } finally {
                if (asked == epoch && read == trafficReads) trafficSummaryLoading = false
            }
        }
    }

    /** Pages open only from the hub; the profile needs an account to show. */
    fun open(target: SettingsPage) {
        // The sign-in history and a family member are left out. They open only through
        // openSignInHistory and openMember, from Your devices and Family.
        if (page != SettingsPage.Hub
            || target == SettingsPage.SignInHistory
            || target == SettingsPage.FamilyMember
        ) return
        // The profile page is built from the loaded account, so it stays shut until me is set.
        if (target == SettingsPage.Profile && me == null) return
        page = target
        if (target == SettingsPage.Profile) me?.let { profile.onOpened(it) }
        if (target == SettingsPage.Feedback) feedback.onOpened()
        if (target == SettingsPage.YourCode) accountCode.onOpened()
        if (target == SettingsPage.Devices) devices.onOpened()
        if (target == SettingsPage.Family) family.onOpened()
        if (target == SettingsPage.Traffic) traffic.onOpened()
    }

    /** Returns to the hub, closing whatever page was open. */
    fun onBackToHub() {
        closeDevicePages()
        // Read before page is set to Hub below, which would erase which page was open.
        val wasFamily = page == SettingsPage.Family || page == SettingsPage.FamilyMember
        closeFamilyPages()
        if (page == SettingsPage.YourCode) accountCode.onClosed()
        if (page == SettingsPage.Traffic) traffic.onClosed()
        closeProfilePages()
        page = SettingsPage.Hub
        // A family change made while the family pages were up could not reload the hub row;
        // the visit is over, so ask once here.
        if (wasFamily && familyRowStale) {
            // Cleared before loading so a later change can mark the row stale again.
            familyRowStale = false
            if (showsFamily) loadFamilyRow()
        }
    }

    fun openMember(id: Long) {
        if (page != SettingsPage.Family) return
        page = SettingsPage.FamilyMember
        member.onOpened(id)
    }

    fun onBackFromMember() {
        if (page != SettingsPage.FamilyMember) return
        member.onClosed()
        page = SettingsPage.Family
    }

    /** The history is reachable only from Your devices. */
    fun openSignInHistory() {
        if (page != SettingsPage.Devices) return
        page = SettingsPage.SignInHistory
        signInHistory.onOpened()
    }

    fun onBackFromSignInHistory() {
        if (page != SettingsPage.SignInHistory) return
        signInHistory.onClosed()
        page = SettingsPage.Devices
    }

    /** Opens Your devices from Your code; going back returns to Your code. */
    fun openDevicesFromCode() {
        if (page != SettingsPage.YourCode) return
        // Your code is closed while Your devices covers it, and onBackFromDevices reopens it.
        accountCode.onClosed()
        devicesFromCode = true
        page = SettingsPage.Devices
        devices.onOpened()
    }

    fun onBackFromDevices() {
        if (page != SettingsPage.Devices) return
        // Your devices opened from the hub goes straight back to the hub.
        if (!devicesFromCode) {
            onBackToHub()
            return
        }
        devices.onClosed()
        devicesFromCode = false
        page = SettingsPage.YourCode
        accountCode.onOpened()
    }

    private fun closeDevicePages() {
        if (page == SettingsPage.SignInHistory) signInHistory.onClosed()
        if (page == SettingsPage.Devices || page == SettingsPage.SignInHistory) devices.onClosed()
        devicesFromCode = false
    }

    private fun closeFamilyPages() {
        if (page == SettingsPage.FamilyMember) member.onClosed()
        if (page == SettingsPage.Family || page == SettingsPage.FamilyMember) family.onClosed()
    }

    private fun closeProfilePages() {
        if (page == SettingsPage.Profile) profile.onClosed()
        if (page == SettingsPage.Feedback) feedback.onClosed()
    }

    /** After a profile save, reads the account again. */
    private fun onProfileSaved() {
        profileStale = true
        // Same pattern as readAccountAgain: the flag makes a load already in flight read the saved
        // profile once more.
        scope.launch { loadProfile() }
    }

    private suspend fun loadProfile() {
        // A second caller returns at once. Callers that need a fresh read set profileStale first,
        // so the running load reads again from its finally block.
        if (profileLoading) return
        profileLoading = true
        // Cleared at the start rather than the end, so a request made while this read is in flight
        // sets it again and is not lost.
        profileStale = false
        val asked = epoch
        try {
            val info: MeInfo = central.call { it.meInfo() }
            // The finally block still runs after this return but does nothing, because the epoch
            // has moved.
            if (asked != epoch) return
            me = info
            onAccount(info)
            deleteAnswerLost = false // the account still answers, so no delete went through
            vpn.noteAccount(info)
            profileError = null
            Log.i(TAG, "settings: the account read (role ${info.role ?: "-"}, plan ${info.plan ?: "-"})")
            // The family row waits for the account when the role was unknown at open.
            if (visible && !familyRowAsked && showsFamily) loadFamilyRow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (asked == epoch) {
                profileError = accountMessage(e, TEXT_PROFILE_FAILED)
                Log.w(TAG, "settings: the account could not be read (${e.javaClass.simpleName})")
                onRefusal(e)
            }
        } finally {
            if (asked == epoch) {
                // Cleared only within the same epoch. After forget, a newer load may already hold
                // the flag, and clearing it here would let a third load overlap that one.
                profileLoading = false
                // A read asked for while this one ran is not lost behind it.
                if (profileStale) scope.launch { loadProfile() }
            }
        }
    }

    /** Asks Central to send the verification email again. */
    fun onResendVerificationClicked() {
        if (resendingVerification) return
        resendingVerification = true
        resendMessage = null
        val asked = epoch
        scope.launch {
            try {
                central.call { it.resendEmailVerification() }
                if (asked == epoch) resendMessage = TEXT_VERIFICATION_SENT
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (asked == epoch) resendMessage = accountMessage(e, TEXT_RESEND_FAILED)
            } finally {
                if (asked == epoch) resendingVerification = false
            }
        }
    }

    /** Cancels the pending address change, then reads the account again. */
    fun onCancelEmailChangeClicked() {
        if (cancelingEmailChange) return
        cancelingEmailChange = true
        cancelEmailChangeError = null
        val asked = epoch
        scope.launch {
            try {
                central.call { it.cancelEmailChange() }
                if (asked == epoch) {
                    // A load already in flight reads the account once more when it ends.
                    profileStale = true
                    loadProfile()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (asked == epoch) cancelEmailChangeError = accountMessage(e, TEXT_CANCEL_CHANGE_FAILED)
            } finally {
                if (asked == epoch) cancelingEmailChange = false
            }
        }
    }

    /**
     * Asks for the family members first, so the confirmation can name who the delete takes
     * along with the account.
     */
    fun onDeleteAccountClicked() {
        // Captured at the click, so the failure branch judges the family by the role the
        // confirmation was asked for.
        val role = me?.role
        // Nothing happens before the account is read, or while a delete is being prepared,
        // confirmed or run.
        if (me == null || preparingDelete || confirmingDelete || deletingAccount) return
        // Refused with a message and no request, while the device is known to be signed out.
        if (knownRevoke()) {
            deleteAccountError =
                "This device was signed out of your account, but its data could not be removed from this phone yet. Trying again\u2026"
            return
        }
        preparingDelete = true
        // Cleared so a previous attempt's member list never shows in this warning.
        deleteTakesMembers = emptyList()
        deleteTakesUnknownMembers = false
        deleteAccountError = null
        val asked = epoch
        scope.launch {
            try {
                val members: List<FamilyMember> = central.call { it.familyRoster() }.members
                // forget has already reset preparingDelete and the dialog state, so a late answer
                // only leaves.
                if (asked != epoch) return@launch
                deleteTakesMembers = members
                confirmingDelete = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (asked != epoch) return@launch
                // With the members unknown, the warning speaks of a family only for a role that has one.
                deleteTakesUnknownMembers = AccountRoles.hasFamily(role)
                confirmingDelete = true
            } finally {
                if (asked == epoch) preparingDelete = false
            }
        }
    }

    fun onDeleteAccountDismissed() {
        confirmingDelete = false
    }

    /** Deletes the account once the dialog is confirmed, then signs out. */
    fun onDeleteAccountConfirmed() {
        // Only a confirmation of an open dialog runs the delete, so a second confirm tap sends no
        // second request.
        if (!confirmingDelete || deletingAccount) return
        confirmingDelete = false
        deletingAccount = true
        deleteAccountError = null
        val asked = epoch
        scope.launch {
            try {
                central.call { it.deleteAccount() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed call may still hide a delete that went through.
                if (asked == epoch && deletedAfterAll(e)) {
                    // The account is gone all the same: carry on as if the delete answered.
                } else {
                    // Any failure that is not a lost answer ends here, and so does any failure
                    // after forget. In that case only the log line runs and no state is touched.
                    if (asked == epoch) {
                        deleteAccountError = accountMessage(e, TEXT_DELETE_FAILED)
                        deletingAccount = false
                    }
                    Log.w(TAG, "settings: the account delete was refused (${e.javaClass.simpleName})")
                    return@launch
                }
            }
            // An answer landing after the account has already left has nothing more to do.
            if (asked != epoch) {
                // Reached when the delete answered but forget ran during the call, so signing out
                // again is skipped.
                Log.i(TAG, "settings: the account delete answered after the account had left; nothing more to do")
                return@launch
            }
            deleteAnswerLost = false
            Log.i(TAG, "settings: the account was deleted on Central; logging out here")
            // deletingAccount is cleared even if signOut throws. The epoch check skips this when
            // forget ran, since forget has already reset it.
            try {
                signOut()
            } finally {
                if (asked == epoch) deletingAccount = false
            }
        }
    }

    /**
     * Whether a failed delete went through after all. A lost answer is checked by reading the
     * account back, where Unauthorized means the account is gone; an Unauthorized delete counts
     * only after an earlier answer was lost.
     */
    private suspend fun deletedAfterAll(e: Exception): Boolean {
        // An Unauthorized answer on its own proves nothing here. It counts as deleted only when an
        // earlier attempt's answer was lost and left deleteAnswerLost set, because the first call
        // may have removed the account before this retry reached it.
        if (e is CentralClientError.Unauthorized) return deleteAnswerLost
        if (!lostAnswer(e)) return false
        // Set before the read-back, and left set if that read fails for another reason, so that a
        // later retry refused as Unauthorized is taken as the delete having gone through.
        deleteAnswerLost = true
        val asked = epoch
        Log.w(TAG, "settings: the account delete's answer was lost; reading the account back")
        try {
            central.call { it.meInfo() }
            // The account still answers, so the delete did not happen, and a later Unauthorized is
            // no longer taken as proof. After forget the flag is left alone, as forget has reset
            // it already.
            if (asked == epoch) deleteAnswerLost = false
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: CentralClientError.Unauthorized) {
            return true // the account no longer answers: the delete went through
        } catch (ex: Exception) {
            Log.w(TAG, "settings: the account could not be read back after the delete (${ex.javaClass.simpleName})")
        }
        return false // not deleted, or not known
    }

    private fun lostAnswer(e: Exception): Boolean =
        e is CentralClientError.Transport || e is CentralUnreachable

    /**
     * Drops everything: leaving the account must read nothing, and an identity change must not
     * wait out a fetch begun for the account before.
     */
    fun forget() {
        // Bumped first so answers to reads already in flight are dropped.
        epoch++
        accountCode.forget()
        devices.forget()
        signInHistory.forget()
        familyRow.forget()
        family.forget()
        member.forget()
        traffic.forget()
        share.forget()
        add.forget()
        profile.forget()
        feedback.forget()
        vpn.forget()
        enrolledRole = null
        familyRowStale = false
        visible = false
        familyRowAsked = false
        devicesFromCode = false
        // Set without the page close calls, since every page model has been forgotten above
        // instead.
        page = SettingsPage.Hub
        deviceCount = null
        deviceCountLoading = false
        trafficSummary = null
        trafficSummaryLoading = false
        me = null
        profileError = null
        profileLoading = false
        profileStale = false
        accountRequested = false
        resendingVerification = false
        resendMessage = null
        cancelingEmailChange = false
        cancelEmailChangeError = null
        preparingDelete = false
        confirmingDelete = false
        deletingAccount = false
        deleteAccountError = null
        deleteAnswerLost = false
        deleteTakesMembers = emptyList()
        deleteTakesUnknownMembers = false
    }

    companion object {
        private const val TAG = "ValsaLiaUI"

        const val TEXT_PROFILE_FAILED = "Couldn't load your profile."
        const val TEXT_RESEND_FAILED = "Couldn't send the email."
        const val TEXT_VERIFICATION_SENT = "Verification email sent."
        const val TEXT_CANCEL_CHANGE_FAILED = "Couldn't cancel the change."
        const val TEXT_DELETE_FAILED = "Couldn't delete the account."
    }
}

/**
 * Pure helpers for the in-panel Settings page.
 */

/**
 * Derive the account-card content.
 *
 * A verified account answers to its email; an account signed in with a code
 * has no identity of its own, so its header never invents one and labels the
 * account generically.
 */
fun accountHeaderText(me: MeInfo): AccountHeaderText {
    // Blank or whitespace-only names give null here, which later switches the display name to the
    // headline.
    val monogram = monogramInitials(me.name)
    // A code sign-in never shows its email, not even as the subtitle.
    val headline = if (me.identitySynthetic) "Your account" else me.email
    val secondary = when {
        me.identitySynthetic -> "Signed in with a code"
        // The email appears as the subtitle only when a name took the headline spot, so it never
        // shows twice.
        monogram != null -> me.email
        else -> null
    }
    return AccountHeaderText(
        // A name with initials is shown trimmed; otherwise the headline stands in.
        title = if (monogram != null) me.name.trim() else headline,
        status = AccountStatus.label(me.role),
        subtitle = secondary?.takeIf { it.isNotEmpty() },
        initials = monogram,
    )
}

/**
 * One or two initials; null when the name offers none.
 */
fun monogramInitials(name: String): String? {
    val words = name.wordsSplitBy { it.isWhitespace() }
    val first = words.firstOrNull() ?: return null
    return buildString {
        append(firstLetter(first))
        // Middle words are skipped: "ada mary lovelace" gives "AL".
        if (words.size > 1) append(firstLetter(words.last()))
    }.uppercase()
}

/** The first code point of [word], kept whole when it is a surrogate pair. */
private fun firstLetter(word: String): String {
    // The word is never empty, because wordsSplitBy drops empty words, so one code point always
    // exists.
    return word.substring(0, word.offsetByCodePoints(0, 1))
}

/** Splits into non-empty words at every character [isSeparator] accepts. */
private fun String.wordsSplitBy(isSeparator: (Char) -> Boolean): List<String> {
    val words = mutableListOf<String>()
    val current = StringBuilder()
    for (c in this) {
        if (isSeparator(c)) {
            if (current.isNotEmpty()) words.add(current.toString())
            // Runs of separators reset an already empty buffer, so they add no empty words.
            current.setLength(0)
        } else {
            current.append(c)
        }
    }
    if (current.isNotEmpty()) words.add(current.toString())
    return words
}

/**
 * Confirmation wording for deleting the ACCOUNT. Names the family members
 * whose accounts and devices are deleted with it; when the list is empty but
 * [unknownMembers] is set, it says that every family member goes too.
 */
fun deleteAccountMessage(
    members: List<FamilyMember>,
    unknownMembers: Boolean,
): String {
    if (members.isEmpty()) {
        if (unknownMembers) {
            return "Your account, every device on it, their keys, settings, traffic counters and the feedback you sent are deleted. Every member of your family and their devices are deleted too. This cannot be undone."
        }
        return "Your account, every device on it, their keys, settings, traffic counters and the feedback you sent are deleted. This cannot be undone."
    }
    val labels = members.map { memberLabelForParent(it, "an unnamed member") }
    val names = when {
        labels.size == 1 -> labels[0]
        // Three labels give "A, B and C"; five give "A, B, C and 2 more".
        labels.size <= 3 ->
            labels.dropLast(1).joinToString(", ") + " and " + labels.last()
        else -> labels.take(3).joinToString(", ") + " and " + (labels.size - 3) + " more"
    }
    // The count is of all members, including those folded into "more".
    val intro = if (labels.size == 1) "family member" else "${labels.size} family members"
    return "Your account, every device on it, their keys, settings, traffic counters and the feedback you sent are deleted. Your " +
        "$intro ($names) and their devices are deleted too. This cannot be undone."
}
