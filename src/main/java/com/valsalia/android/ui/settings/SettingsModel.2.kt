package com.valsalia.android.ui.settings

import com.valsalia.core.logic.AccountStatus
import com.valsalia.core.logic.memberLabelForParent
import com.valsalia.core.models.FamilyMember
import com.valsalia.core.models.MeInfo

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
    val initials = buildString {
        append(firstLetter(first))
        // Middle words are skipped: "ada mary lovelace" gives "AL".
        if (words.size > 1) append(firstLetter(words.last()))
    }.uppercase()
    return initials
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
