package com.valsalia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.ZrPalette

/** A family member's initials on a disc [size] across, grey while the member is [suspended]. */
@Composable
fun MemberMonogram(name: String, size: Dp, suspended: Boolean) {
    val palette = ZrPalette.current
    Box(
        Modifier.size(size).background(if (suspended) palette.gray else palette.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(monogramInitials(name).orEmpty(), color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
    }
}
