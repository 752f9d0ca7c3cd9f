package com.valsalia.core.logic

/**
 * What a signed-in member's role in a family reads as in their account, or null when the role is missing or not one we know.
 */
internal object AccountStatus {
    /**
     * The match is exact and case-sensitive, so "Powered" or a blank role gives null.
     */
    fun label(role: String?): String? = when (role) {
        "powered" -> "Family owner"
        "member" -> "Family member"
        else -> null
    }
}
