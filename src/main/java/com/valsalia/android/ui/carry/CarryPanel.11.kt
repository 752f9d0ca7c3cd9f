package com.valsalia.android.ui.carry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.Server

// Card with a node's parameter rows, split by dividers between groups.
@Composable
private fun CardView(row: NodeCarryRow, server: Server) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(opacity(MaterialTheme.colorScheme.onSurfaceVariant, 0.07f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The active node is not measured; explain why.
        if (row.isActive) {
            Text(
                "You are connected to this node, so it is not measured: a handshake from here would move its endpoint and drop your session, and everything else would measure the tunnel rather than the road to it.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        Column {
            // Groups are found by comparing neighbours only, so rows of one group must be
            // adjacent; a group split into two runs gets two dividers.
            val params = NodeCarryCard.parameters(row, server)
            params.forEachIndexed { i, p ->
                // The first row of each group starts a new group.
                val groupBreak = i == 0 || params[i - 1].group != p.group
                // Dividers go only between groups, never above the first row; at index 0
                // groupBreak short-circuits, so params[i - 1] is never read.
                if (i > 0 && groupBreak) {
                    HorizontalDivider(Modifier.padding(vertical = 3.dp), color = opacity(MaterialTheme.colorScheme.outlineVariant, 0.35f))
                }
                // The tag comes from the row's position, so reordering parameters changes which
                // tag each row gets.
                ParameterLine(p, groupBreak, CarryTags.parameter(i))
            }
        }
    }
}
