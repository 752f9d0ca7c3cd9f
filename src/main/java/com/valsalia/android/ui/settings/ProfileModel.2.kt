package com.valsalia.android.ui.settings

import com.valsalia.core.logic.NewPassword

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
