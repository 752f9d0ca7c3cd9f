package com.valsalia.core.logic

import com.valsalia.core.models.FamilyMember

/**
 * Emails ending in this suffix, compared lower-cased, are never used as labels.
 */
private const val syntheticEmailSuffix = "@members.invalid"

/**
 * A family member's display label: their display name, else the first
 * non-blank description or name among their devices, else a real (not
 * synthetic) email address, else [placeholder].
 */
fun memberLabel(member: FamilyMember, placeholder: String): String {
    val display = member.name.trim()
    if (display.isNotEmpty()) return display
    for (device in member.devices) {
        // Devices are checked in list order, and a device's description wins over its name. The
        // first non-blank value returns.
        device.description?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        device.name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    val email = member.email.trim()
    if (email.isNotEmpty() && !email.lowercase().endsWith(syntheticEmailSuffix)) return email
    return placeholder
}

/**
 * The member's parent label when it is set and not blank; otherwise
 * [memberLabel] is the fallback.
 */
fun memberLabelForParent(member: FamilyMember, placeholder: String): String {
    val fromRoster = member.parentLabel?.trim()
    // A blank parentLabel trims to empty and falls through to memberLabel.
    return if (!fromRoster.isNullOrEmpty()) fromRoster else memberLabel(member, placeholder)
}
