/*
 * Renders the traffic settings page: a pull-to-refresh, scrolling column whose card shows
 * DeviceStats totals once loaded, a retry row when there is only an error, or a spinner otherwise,
 * followed by a scope footer. When showsTrafficChart allows, the card opens with a bar chart of
 * the days from chartWeek, with one download bar and one upload bar per day. Every bar is scaled
 * against the last of the axis marks from chartAxisMarks. ChartPlot's custom Layout finds its
 * children by position (bar canvas, tick canvas, axis labels, day labels), so the order the
 * children are emitted in and the measure indices must change together. Both canvases split the
 * same plot width into week.size equal slots, so bars, gridlines, ticks and day labels line up.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.core.models.DeviceStats
import kotlin.math.roundToInt

/**
 * Fractions of one day's slot width: each bar takes BAR_SHARE, and the space between a day's two
 * bars takes PAIR_GAP_SHARE. What is left is split evenly on both sides of the pair in
 * drawChartBars.
 */
private const val BAR_SHARE = 0.23529412f
private const val PAIR_GAP_SHARE = 0.11764706f
/**
 * Total height of the chart column, shared between the weighted plot, the spacer and the legend
 * row.
 */
private val CHART_HEIGHT = 170.dp
private val LEGEND_SPACING = 6.dp
private val AXIS_TEXT_SIZE = 11.sp
private val AXIS_LABEL_GAP = 6.dp
private val DAY_LABEL_GAP = 4.dp
private val BAR_CORNER = 2.dp
/**
 * model is read directly on each recomposition; reload is offered both by pulling the page and by
 * the retry row.
 */
@Composable
internal fun TrafficScreen(model: TrafficModel, onBack: () -> Unit) {
    PullToRefreshBox(
        // The pull indicator shows only for a reload over existing figures; the first load
        // shows the card's spinner instead.
        isRefreshing = model.loading && model.stats != null,
        onRefresh = model::reload,
        modifier = Modifier.fillMaxSize(),
    ) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = floatingBarClearance()),
    ) {
        PageTopBar(SettingsPage.Traffic.title, "traffic-back", onBack)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // Copied into locals so the smart casts in the when below hold.
            val stats = model.stats
            val error = model.error
            SettingsCard {
                // stats is checked before error, so an error from a reload over existing figures
                // still shows the figures; the retry row appears only when there are no figures at
                // all.
                when {
                    stats != null -> TrafficBody(stats)
                    error != null ->
                        RetryRow(error, "traffic-error", "traffic-retry", model::reload)
                    else ->
                        Box(
                            Modifier.fillMaxWidth().padding(vertical = 24.dp).testTag("traffic-loading"),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp) }
                }
            }
            // Shows only once there are figures — an error or spinner means no caption.
            stats?.let { trafficScopeCaption(it.accounts) }?.let { Footer(it, "traffic-scope") }
            Spacer(Modifier.height(24.dp))
        }
    }
    }
}

@Composable
private fun TrafficBody(stats: DeviceStats) {
    // The chart and its divider depend on showsTrafficChart; the four total rows always show.
    if (showsTrafficChart(stats)) {
        TrafficChart(stats)
        RowDivider(16.dp)
    }
    TrafficRow("Downloaded, all time", stats.lifetime.rxBytes, down = true, tag = "traffic-down-all-time")
    RowDivider()
    TrafficRow("Uploaded, all time", stats.lifetime.txBytes, down = false, tag = "traffic-up-all-time")
    RowDivider()
    // The pair is destructured as download, then upload.
    val (down, up) = last30Totals(stats)
    TrafficRow("Downloaded, last 30 days", down, down = true, tag = "traffic-down-30d")
    RowDivider()
    TrafficRow("Uploaded, last 30 days", up, down = false, tag = "traffic-up-30d")
}

@Composable
private fun TrafficRow(title: String, bytes: Long, down: Boolean, tag: String) {
    // down picks both the tint and the arrow icon, so a row's colour and direction always agree.
    val tint = if (down) trafficDown else trafficUp
    NavRow(
        title = title,
        icon = if (down) R.drawable.ic_ms_arrow_downward else R.drawable.ic_ms_arrow_upward,
        tint = tint,
        tag = tag,
        value = byteCount(bytes),
        valueMuted = false,
        bold = true,
        onClick = null,
    )
}

// Arrow and chart colours, chosen by the palette's darkness.
val trafficDown: Color
    /**
     * A composable getter, so the colour is re-read from ZrPalette.current and follows changes in
     * the palette's darkness.
     */
    @Composable get() = Color(trafficArgb(true, ZrPalette.current.dark))
val trafficUp: Color
    @Composable get() = Color(trafficArgb(false, ZrPalette.current.dark))

@Composable
private fun TrafficChart(stats: DeviceStats) {
    // week must not be empty: maxOf throws on an empty list, and measuring and drawing both divide
    // by week.size.
    val week = chartWeek(stats)
    // The largest single bar of the week, download or upload, is passed to chartAxisMarks;
    // ChartPlot then scales everything against the last mark.
    val marks = chartAxisMarks(week.maxOf { maxOf(it.rxBytes, it.txBytes) })

    Column(
        Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 4.dp)
            .testTag("traffic-chart")
            .height(CHART_HEIGHT),
    ) {
        ChartPlot(
            week,
            marks,
            Modifier.fillMaxWidth().weight(1f),
        )
        Spacer(Modifier.height(LEGEND_SPACING))
        Row(Modifier.fillMaxWidth()) {
            LegendEntry(trafficDown, "↓ Downloaded", Modifier.testTag("traffic-legend-down"))
            Spacer(Modifier.width(10.dp))
            LegendEntry(trafficUp, "↑ Uploaded")
        }
    }
}

/**
 * Bars, gridlines, axis labels and day labels. The plot takes the height left after the day
 * labels and half an axis label.
 */
@Composable
private fun ChartPlot(
    week: List<DeviceStats.DailyStat>,
    marks: List<Long>,
    modifier: Modifier,
) {
    // Theme and palette colours are read here in composition, because the Canvas draw lambdas
    // cannot read composition locals.
    val grid = MaterialTheme.colorScheme.outlineVariant
    val text = MaterialTheme.colorScheme.onSurfaceVariant
    val down = trafficDown
    val up = trafficUp
    // top is the scale for bars, gridlines and axis labels: a value equal to top sits at the
    // plot's top edge and zero sits at its bottom. marks must not be empty.
    val top = marks.last()

    Layout(
        {
            // Neither canvas sets a size; the measure policy gives each one fixed constraints.
            Canvas(Modifier) { drawChartBars(week, marks, top, grid, down, up) }
            Canvas(Modifier) { drawDayTicks(week.size, grid) }
            // Order matters: measure() picks children by index — bars, ticks, axis labels,
            // then day labels.
            marks.forEach { Text(
                            byteCount(it),
                            Modifier.testTag("traffic-chart-axis"),
                            color = text,
                            fontSize = AXIS_TEXT_SIZE,
                            softWrap = false,
                            maxLines = 1,
                        ) }
            week.forEach { Text(
                            chartDayLabel(it.date),
                            Modifier.testTag("traffic-chart-day"),
                            color = text,
                            fontSize = AXIS_TEXT_SIZE,
                            textAlign = TextAlign.Center,
                            softWrap = false,
                            maxLines = 1,
                        ) }
        },
        modifier,
        remember(marks, week, top) {
            // Rebuilt only when marks, week or top change, because the index arithmetic below
            // depends on them.
            MeasurePolicy { measurables, constraints ->
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                // Axis labels are measured without constraints so each one keeps its full text.
                // The widest label plus AXIS_LABEL_GAP becomes the left margin for the bars, ticks
                // and day labels.
                val axisLabels = measurables.subList(2, 2 + marks.size).map {
                    it.measure(Constraints())
                }
                val axisGap = AXIS_LABEL_GAP.roundToPx()
                val axisWidth = axisLabels.maxOf { it.width } + axisGap
                // If the labels are wider than the whole chart, the plot shrinks to zero width
                // instead of going negative.
                val plotWidth = (width - axisWidth).coerceAtLeast(0)
                // Integer division; each day label is measured at exactly this width so its
                // centred text sits over its own day.
                val columnWidth = plotWidth / week.size
                val dayLabels = measurables.subList(2 + marks.size, measurables.size)
                    .map { it.measure(Constraints(minWidth = columnWidth, maxWidth = columnWidth)) }
                val dayGap = DAY_LABEL_GAP.roundToPx()
                val daysHeight = dayLabels.maxOf { it.height }
                val valuesHalf = axisLabels.maxOf { it.height } / 2
                // The plot bottom sits above the day labels and their gap, but never above half an
                // axis label, so plotHeight cannot go negative. Example: height 140, day labels
                // 16, gap 4 and half a label 7 give plotBottom 120 and plotHeight 113.
                val plotBottom = (height - daysHeight - dayGap).coerceAtLeast(valuesHalf)
                val plotHeight = plotBottom - valuesHalf
                // Fixed to the plot area, so size.height in drawChartBars equals plotHeight.
                val bars = measurables[0].measure(Constraints.fixed(plotWidth, plotHeight))
                val daysTop = plotBottom + dayGap
                // The ticks run through the gap and down to just past the day labels' baseline.
                val dayBaseline = dayLabels.first()[LastBaseline].takeIf { it != AlignmentLine.Unspecified } ?: daysHeight
                // The ticks span the gap plus the label depth down to one dp below the baseline,
                // capped at the label height. Example: gap 4, baseline 12, 1dp of 3px and height
                // 16 give 4 + 15 = 19.
                val ticksHeight = dayGap + minOf(daysHeight, dayBaseline + 1.dp.roundToPx())
                val ticks = measurables[1].measure(Constraints.fixed(plotWidth, ticksHeight))
                layout(width, height) {
                    // The bars start half an axis label down, so the label of the top mark,
                    // centred on its line, stays inside the layout.
                    bars.place(axisWidth, valuesHalf)
                    ticks.place(axisWidth, plotBottom)
                    // Each axis label is centred on its gridline.
                    axisLabels.forEachIndexed { i, it ->
                        val baseline = valuesHalf + (plotHeight * (1.0 - marks[i].toDouble() / top)).roundToInt()
                        it.place(axisWidth - axisGap - it.width, baseline - it.height / 2)
                    }
                    dayLabels.forEachIndexed { i, it ->
                        it.place(axisWidth + i * plotWidth / week.size, daysTop)
                    }
                }
            }
        },
    )
}

private fun DrawScope.drawChartBars(
    week: List<DeviceStats.DailyStat>,
    marks: List<Long>,
    top: Long,
    grid: Color,
    down: Color,
    up: Color,
) {
    val hairline = 1.dp.toPx()
    for (mark in marks) {
        // Dividing as Double avoids Long truncation; a mark equal to top lands at y = 0.
        val y = size.height * (1f - (mark.toDouble() / top).toFloat())
        drawLine(grid, Offset(0f, y), Offset(size.width, y), hairline)
    }
    val slot = size.width / week.size
    val dash = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx()))
    // The range is inclusive, so it draws week.size + 1 dashed lines and both outer edges of the
    // plot are closed.
    for (i in 0..week.size) {
        val x = i * slot
        drawLine(grid, Offset(x, 0f), Offset(x, size.height), hairline, pathEffect = dash)
    }
    // Each day gets a download and an upload bar, centred as a pair in its slot.
    val bar = slot * BAR_SHARE
    val barGap = slot * PAIR_GAP_SHARE
    // Example: a 100px slot gives bars of about 23.5px and a gap of about 11.8px, leaving about
    // 20.6px on each side of the pair.
    val offset = (slot - 2f * bar - barGap) / 2f
    val corner = CornerRadius(BAR_CORNER.toPx())
    week.forEachIndexed { i, day ->
        val left = i * slot + offset
        val rxHeight = size.height * (day.rxBytes.toDouble() / top).toFloat()
        val txHeight = size.height * (day.txBytes.toDouble() / top).toFloat()
        // Bars grow up from the bottom edge, with download on the left and upload on the right; a
        // zero-byte value draws no bar.
        if (rxHeight > 0f) drawRoundRect(down, Offset(left, size.height - rxHeight), Size(bar, rxHeight), corner)
        if (txHeight > 0f) drawRoundRect(up, Offset(left + bar + barGap, size.height - txHeight), Size(bar, txHeight), corner)
    }
}

/** A tick at every slot boundary, sitting in the gap between the plot and the day labels. */
private fun DrawScope.drawDayTicks(
    days: Int,
    grid: Color,
) {
    // Receives the same plot width as the bars canvas, so these ticks line up with the dashed
    // gridlines above them.
    val slot = size.width / days
    for (i in 0..days) {
        val x = i * slot
        drawLine(grid, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
    }
}

@Composable
private fun LegendEntry(color: Color, label: String, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // An 8dp dot in the series colour, matching the bar fill.
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(5.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}
