package com.valsalia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.BackLabel
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrPalette

/*
 * The settings kit: the bars, cards, rows and captions that the settings pages, the journal, the
 * messages and the dashboard's sheets are built from.
 */

/** The test tag, when there is one. */
private fun Modifier.tagged(tag: String?): Modifier = if (tag == null) this else testTag(tag)

/** A page's top bar: "‹ Back" at the start unless [showBack] is false, the title, then [trailing]. */
@Composable
fun PageTopBar(
    title: String,
    backTag: String,
    onBack: () -> Unit,
    showBack: Boolean = true,
    titleTag: String? = null,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) TextButton(onClick = onBack, modifier = Modifier.testTag(backTag)) { BackLabel() }
        // The weighted title takes what the back button and the actions leave, ending in an ellipsis.
        Text(
            title,
            Modifier.weight(1f).padding(horizontal = 12.dp).semantics { heading() }.tagged(titleTag),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        trailing()
    }
}

/** A sheet's header: [start] | the centred title | [end]. */
@Composable
fun SheetBar(
    title: String,
    start: (@Composable () -> Unit)? = null,
    end: (@Composable () -> Unit)? = null,
    titleTag: String? = null,
) {
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp)) {
        if (start != null) Box(Modifier.align(Alignment.CenterStart)) { start() }
        // The side padding keeps a long title clear of the two buttons.
        Text(
            title,
            Modifier.align(Alignment.Center).padding(horizontal = 88.dp).semantics { heading() }.tagged(titleTag),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (end != null) Box(Modifier.align(Alignment.CenterEnd)) { end() }
    }
}

/** A rounded card of rows on the tile surface. */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface),
        content = content,
    )
}

/** The grey caption above a card. */
@Composable
fun SectionTitle(text: String, tag: String? = null) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 6.dp).semantics { heading() }.tagged(tag),
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The note under a card: grey, or in the error colour for an [error]. */
@Composable
fun Footer(text: String, tag: String? = null, error: Boolean = false) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp).tagged(tag),
        fontSize = 13.sp,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The hairline between two rows of a card, starting [indent] in from the card's edge. */
@Composable
fun RowDivider(indent: Dp = 0.dp) {
    HorizontalDivider(Modifier.padding(start = indent), thickness = 0.5.dp, color = ZrPalette.current.separator)
}

/** A row that is one tappable line of text: accent, red when [destructive], grey while not [enabled]. */
@Composable
fun ActionRow(
    title: String,
    tag: String,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = ZrPalette.current
    Text(
        title,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        fontSize = 16.sp,
        color = when {
            !enabled -> palette.tertiary
            destructive -> palette.red
            else -> palette.accent
        },
    )
}

/**
 * A row with a [Tile], the title over an optional [subtitle], and a [value] after it; with an
 * [onClick] the whole row opens something, and ends in a chevron. The value is grey as a label, in
 * the title's ink when [valueMuted] is false, and [bold] makes it semibold.
 */
@Composable
fun NavRow(
    title: String,
    icon: Int,
    tint: Color,
    tag: String,
    subtitle: String? = null,
    value: String? = null,
    valueMuted: Boolean = true,
    bold: Boolean = false,
    onClick: (() -> Unit)?,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tile(icon, tint)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, color = colors.onSurface)
            if (subtitle != null) Text(subtitle, fontSize = 13.sp, color = colors.onSurfaceVariant)
        }
        if (value != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                value,
                fontSize = 16.sp,
                color = if (valueMuted) colors.onSurfaceVariant else colors.onSurface,
                fontWeight = if (bold) FontWeight.SemiBold else null,
            )
        }
        if (onClick != null) {
            Spacer(Modifier.width(8.dp))
            RowChevron()
        }
    }
}

/** The chevron at the end of a row that opens something. */
@Composable
fun RowChevron() {
    Glyph(
        R.drawable.ic_ms_chevron_right,
        contentDescription = null,
        modifier = Modifier.size(16.dp).testTag(SettingsTags.ROW_CHEVRON),
        tint = ZrPalette.current.tertiary,
    )
}

/** A row's coloured rounded square with its white [glyph]. */
@Composable
fun Tile(glyph: Int, tint: Color) {
    Box(Modifier.size(28.dp).background(tint, RoundedCornerShape(7.dp)), contentAlignment = Alignment.Center) {
        Glyph(glyph, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    }
}

// The tiles' colours, from the current palette.
val tileBlue: Color @Composable @ReadOnlyComposable get() = ZrPalette.current.accent
val tileGray: Color @Composable @ReadOnlyComposable get() = ZrPalette.current.gray
val tileOrange: Color @Composable @ReadOnlyComposable get() = ZrPalette.current.orange
val tileGreen: Color @Composable @ReadOnlyComposable get() = ZrPalette.current.green
val tileTeal: Color @Composable @ReadOnlyComposable get() = ZrPalette.current.teal
val tilePurple: Color @Composable @ReadOnlyComposable get() = ZrPalette.current.purple
val tileIndigo: Color @Composable @ReadOnlyComposable get() = ZrPalette.current.indigo
