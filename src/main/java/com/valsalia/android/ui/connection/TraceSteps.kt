/*
 * Renders a connect trace as a card with a title, one row per step (status glyph, name, optional
 * detail, duration) and a total line. The current time comes from tickingNow, which runs on a 100
 * ms period only while the trace is running, and that time is passed to shownTotal so the total is
 * measured against it. Each step's TraceMark sets both its glyph and its colour through tint. Test
 * tags on the card, each step row and the total let UI tests find them.
 */
package com.valsalia.android.ui.connection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.settings.SettingsCard
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.tickingNow
import com.valsalia.core.logic.ConnectTrace

import java.time.Instant

import kotlin.time.Duration

/**
 * The engine's [ConnectTrace] as a compact step list, fed by a live tick
 * while the trace runs.
 */

private const val TICK_MS = 100L

@Composable
fun TraceSteps(
  trace: ConnectTrace,
  title: String,
  clock: () -> Long,
) {
  // While the trace is not running the tick is inactive, so the shown total is left to whatever
  // total the trace reports for this time.
  val now = tickingNow(active = trace.isRunning, clock = clock, periodMs = TICK_MS)
  SettingsCard {
    Column(
      modifier = Modifier.fillMaxWidth().testTag("connection-last-connect").padding(10.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Text(
        title,
        fontSize = 15.sp,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
      )
      trace.steps.forEachIndexed { index, step ->
        val mark = TraceMark.of(step)
        // Merging descendants makes the glyph, name, detail and duration one accessibility node,
        // so the step is read as a single item; the index-based tag lets tests address a specific
        // step.
        Row(
          modifier = Modifier.fillMaxWidth().testTag(ConnectionPageTags.traceStep(index))
            .semantics(mergeDescendants = true) {},
          verticalAlignment = Alignment.Top,
        ) {
          // mark.spoken is the glyph's spoken label, so the status is announced and not only shown
          // by colour.
          Glyph(mark.glyph, mark.spoken, Modifier.padding(top = 1.dp).size(14.dp), tint(mark))
          Spacer(Modifier.width(8.dp))
          // weight(1f) gives this column all leftover width, which pushes the duration to the
          // row's right edge even when the name or detail is short.
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(step.name, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface)
            step.detail?.let {
              Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
          }
          Spacer(Modifier.width(8.dp))
          Text(
            step.durationLabel,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            // Keep durations column-aligned without a monospace family:
            // tabular numerals.
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
          )
        }
      }
      // The total line is omitted entirely when the trace has no total; a total of -30 ms at this
      // time is shown as zero.
      shownTotal(trace, now)?.let { total ->
        Text(
          ConnectionWords.total(total),
          modifier = Modifier.testTag("connection-trace-total"),
          fontSize = 11.sp,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}

/**
 * Exhaustive over the three marks, so adding a TraceMark value forces a colour choice here.
 */
@Composable
private fun tint(mark: TraceMark): Color =
  when (mark) {
    TraceMark.Done -> ZrPalette.current.green
    TraceMark.Running -> MaterialTheme.colorScheme.onSurfaceVariant
    TraceMark.Failed -> MaterialTheme.colorScheme.error
  }

/**
 * The trace total at [nowMs], floored at zero; null when the trace has no
 * total.
 */
fun shownTotal(trace: ConnectTrace, nowMs: Long): Duration? =
  // Floor at zero: nowMs can trail the first step's start, so the total
  // could otherwise dip negative.
  trace.total(asOf = Instant.ofEpochMilli(nowMs))?.coerceAtLeast(Duration.ZERO)
