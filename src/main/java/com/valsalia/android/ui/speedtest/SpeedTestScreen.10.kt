package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A single row of the speed test results table: a title with an optional
// coloured dot, followed by the value cells.
@Composable
private fun TableRow(title: String, dot: Color?, cells: List<String>, head: Boolean = false) {
    // One shared 54dp width for every cell keeps header and data columns aligned.
    val mono = Modifier.width(54.dp)
    // Merging descendants makes a screen reader announce the title and all values as one item.
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (head) 32.dp else 40.dp)
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes whatever width the fixed cells leave, pushing them to the right
        // edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            if (dot != null) {
                Box(Modifier.size(7.dp).background(dot, CircleShape))
                Spacer(Modifier.width(6.dp))
            }
            Text(title, color = if (head) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                fontSize = if (head) 13.sp else 15.sp, maxLines = 1)
        }
        cells.forEach {
            // Tabular figures give every digit the same width, so numbers in the fixed-width cells
            // line up across rows.
            Text(it, modifier = mono, textAlign = TextAlign.End,
                fontSize = if (head) 13.sp else 15.sp,
                color = if (head) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"))
        }
    }
}
