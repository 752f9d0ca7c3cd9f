package com.valsalia.android.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Where Add is, across the host's page stacks.
 *
 * Add owns none of its own navigation: it opens and closes its pages
 * through [AddDoorPages].
 */
internal class AddModel(
    private val role: () -> String?,
    private val pages: AddDoorPages,
) {
    /** Whether Add is on screen. */
    var open by mutableStateOf(false)
        private set

    /** Where Add is. [root] while none of Add is pushed. */
    var page by mutableStateOf(AddPage.Question)
        private set

    /** Where Add begins for this grant. [AddPage.Question] or [AddPage.Mine]. */
    var root by mutableStateOf(AddPage.Question)
        private set

    /** The audiences offered for the grant at hand. */
    val offered: List<CodeAudience> get() = CodeAudience.offered(role())

    /**
     * A second open while already on screen is ignored, so Add never lands again or pushes the
     * code page twice.
     */
    fun onOpened() {
        if (open) return
        open = true
        land()
    }

    /** Dismissal empties the whole of Add. */
    fun onClosed() {
        if (!open) return
        // This runs before page is reset, because what it closes is read from page.
        letGo()
        open = false
        page = AddPage.Question
        root = AddPage.Question
    }

    /** Picking a tile goes to that audience's page. */
    fun choose(audience: CodeAudience) {
        // Audiences are picked only from the question page. An audience the role does not offer is
        // ignored.
        if (!open || page != AddPage.Question) return
        if (audience !in offered) return
        when (audience) {
            CodeAudience.Mine -> {
                page = AddPage.Mine
                pages.openCode()
            }

            CodeAudience.Family -> {
                page = AddPage.Family
                pages.openFamily()
            }

            CodeAudience.SomeoneElse -> {
                page = AddPage.SomeoneElse
                pages.openInvite()
            }
        }
    }

    /**
     * One Back retreats to the page beneath. False at Add's own root — the
     * caller dismisses.
     */
    fun back(): Boolean {
        // Nothing is popped at the root. Devices, SignInHistory and FamilyMember are never roots,
        // so they always pop.
        if (!open || page == root) return false
        when (page) {
            AddPage.Question -> return false
            AddPage.Mine -> {
                pages.closeCode()
                page = AddPage.Question
            }

            AddPage.Family -> {
                pages.closeFamily()
                page = AddPage.Question
            }

            AddPage.SomeoneElse -> {
                pages.closeInvite()
                page = AddPage.Question
            }

            // Devices took the code page's place, so Back closes it and opens the code page again.
            AddPage.Devices -> {
                pages.closeDevices()
                page = AddPage.Mine
                pages.openCode()
            }

            AddPage.SignInHistory -> {
                pages.closeSignIns()
                page = AddPage.Devices
            }

            AddPage.FamilyMember -> {
                pages.closeMember()
                page = AddPage.Family
            }
        }
        return true
    }

    /** From the code page, goes to the devices page in its place. */
    fun openDevicesFromCode() {
        if (!open || page != AddPage.Mine) return
        // Devices replaces the code page rather than stacking on it.
        pages.closeCode()
        page = AddPage.Devices
        pages.openDevices()
    }

    fun openSignInHistory() {
        if (!open || page != AddPage.Devices) return
        page = AddPage.SignInHistory
        pages.openSignIns()
    }

    /** A member row was tapped: the model pushes, Add's page follows. */
    fun openMember(id: Long) {
        if (!open || page != AddPage.Family) return
        page = AddPage.FamilyMember
        pages.openMember(id)
    }

    /**
     * The member on screen was deleted. True when Add climbed out.
     */
    fun onMemberDeleted(): Boolean {
        // The member page is never a root, so back() returns true here.
        if (!open || page != AddPage.FamilyMember) return false
        return back()
    }

    /**
     * Lands Add again when the offer for the role no longer matches the
     * root, or no longer holds the audience of the page shown.
     */
    fun reconcile() {
        if (!open) return
        val levels = offered
        val wanted = if (levels.size > 1) AddPage.Question else AddPage.Mine
        val grant =
            when (page) {
                AddPage.Question -> null
                AddPage.Mine, AddPage.Devices, AddPage.SignInHistory -> CodeAudience.Mine
                AddPage.Family, AddPage.FamilyMember -> CodeAudience.Family
                AddPage.SomeoneElse -> CodeAudience.SomeoneElse
            }
        val held = grant == null || grant in levels
        // Nothing changes while the root still fits and the shown audience is still offered. E.g.
        // a role going from "powered" to "member" keeps Question as the root but drops Family, so
        // a Family page is let go and lands again.
        if (wanted == root && held) return
        letGo()
        land()
    }

    /** Resets to closed without closing any pushed page. */
    fun forget() {
        // Unlike onClosed, this calls nothing on pages.
        open = false
        page = AddPage.Question
        root = AddPage.Question
    }

    /** Collapses to one root when a single audience is offered. */
    private fun land() {
        // Mine is always offered, so a single audience means Mine, and its page is pushed at once.
        val wanted = if (offered.size > 1) AddPage.Question else AddPage.Mine
        root = wanted
        page = wanted
        if (wanted == AddPage.Mine) pages.openCode()
    }

    /** Empties the pushed pages, innermost first. */
    private fun letGo() {
        when (page) {
            AddPage.Question -> Unit
            AddPage.Mine -> pages.closeCode()
            AddPage.Family -> pages.closeFamily()
            AddPage.SomeoneElse -> pages.closeInvite()
            // The code page was already closed when devices replaced it.
            AddPage.Devices -> pages.closeDevices()
            // Sign-in history sits on devices and both are pushed, so the inner one is closed
            // first.
            AddPage.SignInHistory -> {
                pages.closeSignIns()
                pages.closeDevices()
            }
            AddPage.FamilyMember -> {
                pages.closeMember()
                pages.closeFamily()
            }
        }
    }
}
