package com.valsalia.core.logic

import com.valsalia.core.models.HomeNode

/**
 * Whether a home node may be added, judged by its node key rather than its
 * display name: a node whose key is already present among the known nodes is
 * reported as a [Duplicate] of the existing one.
 */
sealed interface HomeNodeAdmission {
    data object Admit : HomeNodeAdmission
    data class Duplicate(val of: HomeNode) : HomeNodeAdmission

    companion object {
        fun check(nodePub: String, among: List<HomeNode>): HomeNodeAdmission {
            // An empty key never matches, so any number of nodes without a key may be added.
            if (nodePub.isEmpty()) return Admit
            // Only the first match is reported, even if several rows already share the key.
            val existing = among.firstOrNull { it.nodePub == nodePub }
            return if (existing == null) Admit else Duplicate(existing)
        }

        /**
         * Rows, other than the one with id [byInstalling], that already hold
         * [nodePub].
         *
         * [check] guards adding a node; this covers editing an existing row to
         * a key another row already uses.
         *
         * Returned rather than applied, so the caller decides what to do with
         * them.
         */
        fun displaced(
            byInstalling: String,
            nodePub: String,
            among: List<HomeNode>,
        ): List<HomeNode> {
            if (nodePub.isEmpty()) return emptyList()
            // The row being edited is excluded by id, so saving it with its own key displaces
            // nothing.
            return among.filter { it.nodePub == nodePub && it.id != byInstalling }
        }
    }
}
