package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.logic.NodeCarryCard

// One parameter line of the carry panel: group, name and status on the first
// row, then value and sentence underneath when there is any.
@Composable
private fun ParameterLine(parameter: NodeCarryCard.Parameter, showsGroup: Boolean, tag: String) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // Quiet lines dim the name and value, but the status keeps its own tint.
    val quiet = isQuiet(parameter.status)
    val statusTint = statusColour(parameter.status)

    // The sentence is shown only when it says more than the bare value.
    val showsSentence = parameter.sentence.isNotEmpty() && parameter.sentence != parameter.value

    // Merged, so a screen reader announces the line as one description
    // (group, name, status, value, sentence) instead of hopping between the
    // separate text nodes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .semantics(mergeDescendants = true) {
                // The group is read out on every line, even where showsGroup hides it on screen.
                contentDescription = buildString {
                    append(parameter.group)
                    append(' ')
                    append(parameter.name)
                    append(": ")
                    append(parameter.status.rawValue)
                    append(". ")
                    append(parameter.value)
                    append(". ")
                    append(parameter.sentence)
                }
            }
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Bottom alignment keeps the group and status on the last line when the name wraps.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The group text is blanked rather than dropped, so its 54 dp column stays in place
            // and the names line up with lines that do show a group.
            Text(
                text = if (showsGroup) parameter.group else "",
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                color = dim,
                modifier = Modifier.width(54.dp),
            )
            Text(
                text = parameter.name,
                fontSize = 12.sp,
                color = if (quiet) dim else MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            // The status has no weight and keeps one line, so it takes its natural width and the
            // weighted name wraps to two lines instead.
            Text(
                text = parameter.status.rawValue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = statusTint,
                maxLines = 1,
            )
        }

        // A detail line under the name, only built when there is a value or a
        // sentence to show.
        if (parameter.value.isNotEmpty() || showsSentence) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // This must match the 54 dp group column so the value and sentence start under the
                // name.
                Spacer(Modifier.width(54.dp))
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    if (parameter.value.isNotEmpty()) {
                        // "tnum" gives digits equal widths, so values on different lines stay
                        // aligned.
                        Text(
                            text = parameter.value,
                            fontSize = 12.sp,
                            style = LocalTextStyle.current
                                .copy(fontFeatureSettings = "tnum"),
                            color = if (quiet) dim.opacity(0.8f) else statusTint,
                        )
                    }
                    if (showsSentence) {
                        Text(
                            text = parameter.sentence,
                            fontSize = 11.sp,
                            color = dim,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Any status not listed here, including ones added later, counts as not quiet.
 */
private fun isQuiet(status: NodeCarryCard.Status): Boolean =
    when (status) {
        NodeCarryCard.Status.Waiting, NodeCarryCard.Status.Withheld, NodeCarryCard.Status.Skipped,
        NodeCarryCard.Status.NoSuchDoor, NodeCarryCard.Status.NotReached,
            -> true

        else -> false
    }
