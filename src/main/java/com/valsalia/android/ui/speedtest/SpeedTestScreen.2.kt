package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.valsalia.android.ui.components.flaggedText
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.SpeedTestFacts

/**
 * Hands a session to the model.
 */
internal fun recordSession(model: SpeedTestModel, session: SpeedTestSession) {
    model.noteSession(session)
}

/**
 * Tells the model the screen opened and notifies it when the lifecycle stops;
 * the observer is removed again on dispose.
 */
internal fun DisposableEffectScope.observeLifecycleEffect(
    model: SpeedTestModel,
    lifecycle: Lifecycle,
): DisposableEffectResult {
    // opened() runs before the observer is added, so the model always hears of the opening before
    // any stop.
    model.opened()
    // Only ON_STOP is forwarded. Returning to the screen does not call opened() again unless the
    // effect itself restarts.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) model.stopped()
    }
    lifecycle.addObserver(observer)
    return onDispose {
        // The observer is removed before disposed() is called, so no ON_STOP from this observer
        // can reach the model after it has been told of disposal.
        lifecycle.removeObserver(observer)
        model.disposed()
    }
}

/**
 * "Measuring" header, the scope word with a coloured chip, and the caption below.
 */
@Composable
private fun ScopeTile(scope: SpeedTestFacts.Scope) {
    // Green in tunnel, orange otherwise.
    val accent = if (scope.inTunnel) TilePalette.current.green else TilePalette.current.orange
    Tile {
        Text(
            "Measuring",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f, fill = false) lets a long word shrink and ellipsize so the chip beside it
            // stays visible, while a short word keeps its natural width instead of stretching
            // across the row.
            Text(
                scope.word,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).testTag("speedtest-scope-word"),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                scope.chip,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = accent,
                modifier = Modifier
                    .background(accent.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 7.dp, vertical = 1.dp)
                    .testTag("speedtest-scope-chip"),
            )
        }
        Spacer(Modifier.height(3.dp))
        // The caption may carry inline flag images.
        val statement = flaggedText(scope.caption, 13.sp)
        // Text and inline content come from the same flaggedText result, so the placeholders in
        // the text match the inline map.
        Text(
            statement.text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            inlineContent = statement.inline,
            modifier = Modifier.testTag("speedtest-scope-caption"),
        )
    }
}
