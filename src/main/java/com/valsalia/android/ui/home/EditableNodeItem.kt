/*
 * Renders one row of an editable home-node list as a NodeCard, passing the node's reading from the
 * model's status map (null when absent) and the editable flag true. Its actions only write into
 * the caller's shared states: unlock and forget store the node id, and rename stores the current
 * name plus the id. now, zone and locale must be set before the first call, or the !! calls throw.
 */
package com.valsalia.android.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.models.HomeNode
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Item content of the editable home-node list with unlock, rename and forget actions. */
class EditableNodeItem(
    private val items: List<HomeNode>,
    private val model: HomeNodesModel,
    private val now: Instant?,
    private val zone: ZoneId?,
    private val locale: Locale?,
    private val unlocking: MutableState<String?>,
    private val renamed: MutableState<String>,
    private val renaming: MutableState<String?>,
    private val forgetting: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val node = items[index]
        val reading: HomeNodeReading? = model.status[node.id]
        // remember(node) keeps each callback the same object across recompositions until the node
        // changes.
        NodeCard(node, reading, true, now!!, zone!!, locale!!,
            remember(node) { { unlocking.value = node.id } },
            remember(node) { { renamed.value = node.name; renaming.value = node.id } },
            remember(node) { { forgetting.value = node.id } })
    }
}
