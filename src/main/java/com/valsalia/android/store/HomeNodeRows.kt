package com.valsalia.android.store

import com.valsalia.core.models.HomeNode

/** Pure row operations on the home node list. */
object HomeNodeRows {
    /** Replace by identity (id, or a non-empty nodePub), then append. */
    fun upserting(rows: List<HomeNode>, node: HomeNode): List<HomeNode> =
        rows.filterNot {
            (it.nodePub == node.nodePub && node.nodePub.isNotEmpty()) || it.id == node.id
        } + node

    /** Remove ONLY the rows with the named id. */
    fun removing(rows: List<HomeNode>, id: String): List<HomeNode> =
        rows.filterNot { it.id == id }
}
