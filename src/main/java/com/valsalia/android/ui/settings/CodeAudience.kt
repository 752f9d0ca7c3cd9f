package com.valsalia.android.ui.settings

import androidx.compose.ui.graphics.Color
import com.valsalia.android.R
import java.util.Locale

/**
 * Whose device an Add code is for.
 */
internal enum class CodeAudience {
    /**
     * This order matches what offered() builds, but offered() adds each entry by name and does not
     * rely on ordinals.
     */
    Mine,
    Family,
    SomeoneElse;

    /** The audience's fill, the same in light and dark appearance. */
    val fill: Color
        get() =
            when (this) {
                // Only ink is split by appearance. The fill, and the wash made from it, stay the
                // same in both.
                Mine -> Color(0xFF0A60D6)
                Family -> Color(0xFF1E7D34)
                SomeoneElse -> Color(0xFF6B2FC4)
            }

    /** Ink for a light appearance. */
    val inkLight: Color
        get() =
            when (this) {
                Mine -> Color(0xFF0A4FB0)
                Family -> Color(0xFF17692B)
                SomeoneElse -> Color(0xFF5A26AD)
            }

    /** Ink for a dark appearance — the mirror of [inkLight]. */
    val inkDark: Color
        get() =
            when (this) {
                Mine -> Color(0xFF7DB2FF)
                Family -> Color(0xFF6FD38A)
                SomeoneElse -> Color(0xFFB79CFF)
            }

    /** [inkDark] when [dark], else [inkLight]. */
    fun ink(dark: Boolean): Color = if (dark) inkDark else inkLight

    /** The tile wash: the fill at [WASH_ALPHA]. */
    val wash: Color
        get() = fill.copy(alpha = WASH_ALPHA)

    /** The audience's symbol name. */
    val glyph: String
        get() =
            when (this) {
                Mine -> "ipad.and.iphone"
                Family -> "person.2.fill"
                SomeoneElse -> "person.badge.plus"
            }

    /** The tile's material-symbols glyph. */
    internal val icon: Int
        get() =
            when (this) {
                Mine -> R.drawable.ic_ms_devices
                Family -> R.drawable.ic_ms_group_fill
                SomeoneElse -> R.drawable.ic_ms_person_add
            }

    /** Stable identity for test tags, independent of display titles. */
    internal val key: String
        get() =
            when (this) {
                // Feeds AddTags and CodeAudienceTags. Changing a key changes those test tags.
                Mine -> "mine"
                Family -> "family"
                SomeoneElse -> "someone-else"
            }

    /** The question tile's title. */
    val tileTitle: String
        get() =
            when (this) {
                Mine -> "Mine"
                Family -> "A family member's"
                SomeoneElse -> "Someone else's"
            }

    /** The question tile's caption line. */
    val tileSubtitle: String
        get() =
            when (this) {
                Mine -> "Sign in on my other device"
                Family -> "Add them to my family"
                SomeoneElse -> "Invite a friend"
            }

    /** The right-column line, written in full. */
    val tileBody: String
        get() =
            when (this) {
                Mine -> "It joins this account. The code is yours — don't send it to other people."
                Family -> "They join your family: you see their devices and manage their access."
                SomeoneElse -> "They get an account of their own. Nothing of yours is shared."
            }

    /** The tile's call to action. */
    val tileAction: String
        get() =
            when (this) {
                Mine -> "Show my code"
                Family -> "Add a member"
                SomeoneElse -> "Show invite code"
            }

    val screenTitle: String
        get() =
            when (this) {
                Mine -> "My other device"
                Family -> "Family member"
                SomeoneElse -> "Invite someone"
            }

    /** Written per audience, not derived. */
    val bandTitle: String
        get() =
            when (this) {
                Mine -> "For your own devices only"
                Family -> "For a family member"
                SomeoneElse -> "For someone else"
            }

    val bandBody: String
        get() =
            when (this) {
                // Only Mine warns that the code signs in as the account owner.
                Mine -> "Anyone with this code signs in as you. Don't send it to other people."
                Family ->
                    "They sign in as themselves, inside your family. Anyone " +
                        "with their code can do the same — send it privately."
                SomeoneElse ->
                    "They get an account of their own, separate from yours. " +
                        "Nothing of yours is shared."
            }

    /** Whose device this is, named precisely. */
    val squareCaption: String
        get() =
            when (this) {
                // Shown through squareCaptionShown, uppercased with Locale.ROOT so the result does
                // not vary with the device locale.
                Mine -> "For your other device"
                // Both non-owner audiences share one caption.
                Family, SomeoneElse -> "For their device"
            }

    /** The caption as it is shown — uppercase. */
    val squareCaptionShown: String get() = squareCaption.uppercase(Locale.ROOT)

    /** The panel's numbered steps, parameterized by whose device this is. */
    val steps: List<String>
        get() =
            when (this) {
                // The middle step is the same for all three audiences. Only the first and last
                // steps differ.
                Mine ->
                    listOf(
                        "On your other device, open ValsaLia",
                        "Under “Have a code”, type the code or tap Scan",
                        "It signs in to this account",
                    )
                Family ->
                    listOf(
                        "They install ValsaLia",
                        "Under “Have a code”, type the code or tap Scan",
                        "They join your family",
                    )
                SomeoneElse ->
                    listOf(
                        "They install ValsaLia",
                        "Under “Have a code”, type the code or tap Scan",
                        "They get an account of their own",
                    )
            }

    companion object {
        /** The alpha of [wash]. */
        const val WASH_ALPHA = 0.14f

        /** Roles that may invite someone else. */
        private val rolesThatMayInvite = setOf("powered", "member")

        /** Roles that may add a family member. Narrower than [rolesThatMayInvite]. */
        private val rolesThatMayAddMembers = setOf("powered")

        /**
         * A null or unlisted role may not invite.
         */
        fun mayInvite(role: String?): Boolean = role in rolesThatMayInvite

        /** The audiences to offer, in order — Mine, Family, Someone else. */
        fun offered(role: String?): List<CodeAudience> =
            buildList {
                // Mine is offered for every role, null included, so the list is never empty.
                add(Mine)
                // E.g. "powered" gives Mine, Family, SomeoneElse. "member" gives Mine,
                // SomeoneElse. Any other role, or null, gives Mine alone.
                if (role in rolesThatMayAddMembers) add(Family)
                if (mayInvite(role)) add(SomeoneElse)
            }
    }
}
