package com.valsalia.android.ui.connection

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Placeholder text shown on the connection page while no server is selected. */
internal val NoServerSelected: @Composable () -> Unit = {
  Text(
      text = "No server selected",
      modifier = Modifier
          .padding(16.dp)
          .testTag("connection-no-server"),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 15.sp,
  )
}
