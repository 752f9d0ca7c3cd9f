/*
 * Renders one row of a read-only home-node list as a NodeCard, passing the editable flag false and
 * the node's reading from the model's status map (null when absent). Only the unlock action writes
 * the node id into the caller's unlocking state, while rename and forget get remembered no-op
 * lambdas. now, zone and locale must be non-null, or the !! calls throw.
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

/** Item content of the read-only home-node list; only the unlock action does something. */
class NodeItem(
    private val items: List<HomeNode>,
    private val model: HomeNodesModel,
    private val now: Instant?,
    private val zone: ZoneId?,
    private val locale: Locale?,
    private val unlocking: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val node = items[index]
        val reading: HomeNodeReading? = model.status[node.id]
        // The unlock lambda is rebuilt only when the node changes.
        NodeCard(node, reading, false, now!!, zone!!, locale!!,
            remember(node) { { unlocking.value = node.id } },
            remember { {} },
            remember { {} })
    }
}
