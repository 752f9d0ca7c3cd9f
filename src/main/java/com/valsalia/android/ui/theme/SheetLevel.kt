package com.valsalia.android.ui.theme

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetDefaults
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The bottom-sheet elevation level: provides the [ZrPalette.elevated] palette and a
 * color scheme whose background is [sheetGround] (`surfaceContainerLow`) and whose
 * surface is the raised `surfaceContainerHigh`, so cards inside a sheet sit a tier
 * above its ground. Shared by every [ZrBottomSheet].
 */
@Composable
fun SheetLevel(content: @Composable () -> Unit) {
    // Read before the override below takes effect, so `surfaceContainerHigh` and the
    // `sheetGround()` call in the argument list both come from the enclosing theme, not from this
    // level's own scheme.
    val scheme = MaterialTheme.colorScheme
    // Derived outside the provider from the palette already in scope, so a nested level applies
    // `elevated()` to the palette its parent provided.
    val palette = ZrPalette.current.elevated()
    MaterialTheme(
        colorScheme = scheme.copy(
            background = sheetGround(),
            surface = scheme.surfaceContainerHigh,
        ),
    ) {
        // The zr* tokens inside a sheet resolve to the elevated palette. The
        // screen-ground context is cleared (not kept): the sheet floats above the
        // page rather than being part of it.
        CompositionLocalProvider(
            LocalZrPalette provides palette,
            LocalScreenGrounds provides null,
            content = content,
        )
    }
}

/** The sheet/detail ground color (`surfaceContainerLow`) — for a detail layer's
 *  root surface so it reads the same as a [ZrBottomSheet]. Derives from the live
 *  theme (tracking light/dark), never a literal. */
@Composable
fun sheetGround(): Color = MaterialTheme.colorScheme.surfaceContainerLow

/** The canonical sheet container: a Material 3 `ModalBottomSheet` whose ground is
 *  [sheetGround] (`surfaceContainerLow`) and whose content runs inside [SheetLevel],
 *  so raised cards resolve one tier above it. The container color is set explicitly
 *  (not just via the theme) so the ground lands on the exact token. Use this
 *  everywhere instead of the bare `ModalBottomSheet`. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZrBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
    properties: ModalBottomSheetProperties = ModalBottomSheetDefaults.properties,
    dragHandle: (@Composable () -> Unit)? = { BottomSheetDefaults.DragHandle() },
    content: @Composable ColumnScope.() -> Unit,
) {
    // The container color resolves in the caller's theme and matches the background `SheetLevel`
    // sets. Only the content is wrapped, so the drag handle keeps the caller's palette and scheme.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        properties = properties,
        dragHandle = dragHandle,
        containerColor = sheetGround(),
    ) { SheetLevel { content() } }
}
