package com.valsalia.android.ui.carry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.core.logic.OperatorPictureRows

private val NAME_WIDTH = 88.dp  // 服务器名列宽,表头占位保持整齐
private val GAP = 6.dp

/**
 * 表头那行的两个段。
 *  - 「全部节点」: 没开过滤时选中
 *  - 「仅差异节点」: 开过滤时选中,标签带差异节点数
 */

@Composable
private fun SingleChoiceSegmentedButtonRowScope.serverHeadSegments(
    onlyDifferingNodes: Boolean,
    onOnlyDifferingNodesChange: (Boolean) -> Unit,
    tally: OperatorPictureRows.Tally,
) {
    // Exactly one segment is ever selected, because the two use onlyDifferingNodes and its
    // negation. itemShape index and count must match each segment's position among the two.
    SegmentedButton(
        selected = !onlyDifferingNodes,
        onClick = { onOnlyDifferingNodesChange(false) },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        modifier = Modifier.testTag("carry-all-nodes"),
        icon = {},
        label = { Text(CarryWords.SEG_ALL, fontSize = 13.sp) },
    )
    // The label includes tally.differingNodes. maxLines = 1 stops a larger count from wrapping the
    // segment.
    SegmentedButton(
        selected = onlyDifferingNodes,
        onClick = { onOnlyDifferingNodesChange(true) },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        modifier = Modifier.testTag("carry-only-differing"),
        icon = {},
        label = { Text(CarryWords.onlyDiffering(tally.differingNodes), fontSize = 13.sp, maxLines = 1) },
    )
}

/** 服务器分类计数行:着色标签 + 大数字 + 说明文字。 */

@Composable
private fun TallyLine(word: String, colour: Color, count: Int, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The tag reuses the same colour at 14% alpha for its background, so the text and its fill
        // always match.
        Text(
            word,
            modifier = Modifier
                .background(colour.copy(alpha = 0.14f), RoundedCornerShape(5.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
            color = colour,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "$count",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            // 计数用 tnum 等宽数字保持稳定宽度
            style = LocalTextStyle.current
                .copy(fontFeatureSettings = "tnum"),
        )
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/**
 * 服务器表头:只画静态路段分类([OperatorPictureRows.Road] 的分组文案,无悬停交互)。
 *
 * 版式:左侧占位槽盖住服务器名列,让分类行跟下面的节点格子左对齐。
 */

@Composable
private fun ServerTableHeader() {
    // clearAndSetSemantics with an empty block drops this row's group texts from the accessibility
    // tree, so screen readers skip the header.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // Must stay equal to the name column width (NAME_WIDTH). spacedBy(GAP) also puts a GAP
        // after this spacer before the first label.
        Spacer(Modifier.width(NAME_WIDTH))
        for (road in OperatorPictureRows.roads) {
            // weight(1f) splits the width left after the spacer equally among all roads. maxLines
            // = 1 keeps a long group label from growing the row.
            Text(
                road.way.group,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
