package com.valsalia.android.ui.settings

/**
 * Which access roles get the family door. A missing or unknown role does not.
 */
object AccountRoles {
    /**
     * Matching is exact and case-sensitive, so "Owner" does not match.
     */
    private val rolesWithFamily = setOf("owner", "superuser", "powered")

    fun hasFamily(role: String?): Boolean = role != null && role in rolesWithFamily
}
