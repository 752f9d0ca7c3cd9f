package com.valsalia.android.ui.carry

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Forget and refresh icon buttons for a carry reading.
@Composable
@Suppress("FunctionName")
private fun Actions(reading: CarryReading) {
    // Remembering the click lambda keyed on the reading reuses one instance across recompositions,
    // and a new reading gets a lambda bound to it instead.
    IconButton(onClick = remember(reading) { { reading.forgetNodeMemory() } }, modifier = Modifier.testTag("carry-forget"), content = { Icon(Icons.Filled.DeleteSweep, contentDescription = "Forget") })
    // Same keying as the forget button, so a click never acts on a previous reading.
    IconButton(onClick = remember(reading) { { reading.refreshNodes() } }, modifier = Modifier.testTag("carry-refresh"), content = { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") })
}
