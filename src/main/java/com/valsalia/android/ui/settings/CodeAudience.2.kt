package com.valsalia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrPalette

/** The ink to use for caption/step text on this audience's own ground, following the current palette's dark flag. */
@Composable
fun CodeAudience.inkOnThisGround(): Color = ink(ZrPalette.current.dark)

/** The filled audience band: glyph, title and body in white on the audience [CodeAudience.fill]. */
@Composable
fun CodeBand(
    audience: CodeAudience,
    modifier: Modifier = Modifier,
) {
    // Merged semantics let accessibility services read the glyph, title and body as one node.
    Card(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag(CodeAudienceTags.band(audience))
                .semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = audience.fill, contentColor = Color.White),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed 34.dp slot keeps the text column at the same offset whatever the glyph's
            // width.
            Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                Glyph(audience.icon, null, Modifier.size(26.dp), Color.White)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    audience.bandTitle,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    audience.bandBody,
                    color = Color.White,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/** The audience caption shown under the square code. */
@Composable
fun AudienceCaption(
    audience: CodeAudience,
    modifier: Modifier = Modifier,
) {
    Text(
        audience.squareCaptionShown,
        modifier = modifier.fillMaxWidth().testTag(CodeAudienceTags.caption(audience)),
        color = audience.inkOnThisGround(),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
        textAlign = TextAlign.Center,
    )
}

/** A full-width button in the audience fill; while [busy] it is disabled and shows a spinner instead of its label. */
@Composable
fun AudienceButton(
    title: String,
    icon: Int,
    audience: CodeAudience,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    busyTag: String? = null,
) {
    // The disabled colours match the enabled ones, so a busy button keeps the audience fill
    // instead of greying out while the spinner shows.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 50.dp).testTag(tag),
        enabled = !busy,
        shape = RoundedCornerShape(14.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = audience.fill,
                contentColor = Color.White,
                disabledContainerColor = audience.fill,
                disabledContentColor = Color.White,
            ),
    ) {
        // The spinner replaces the label. The 50.dp minimum height keeps the button from shrinking
        // while busy.
        if (busy) {
            // The spinner is tagged only when a busyTag is given. Otherwise the plain Modifier
            // adds nothing.
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .size(20.dp)
                        .then(if (busyTag != null) Modifier.testTag(busyTag) else Modifier),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Glyph(icon, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The numbered steps for this audience, one row per step with a numbered badge on the audience wash. */
@Composable
fun CodeSteps(audience: CodeAudience) {
    // The ink follows the palette's dark flag. It is read once for all badges.
    val ink = audience.inkOnThisGround()
    SettingsCard {
        // Step numbers are 1-based, and the step tags use the same number, so the first step is
        // tagged 1.
        audience.steps.forEachIndexed { index, step ->
            val number = index + 1
            // The divider is drawn only between rows, never above the first. Its 54.dp inset is
            // 16.dp padding + 26.dp badge + 12.dp spacer, so the line starts under the step text.
            // An empty step list leaves the card with no rows.
            if (index > 0) {
                RowDivider(54.dp)
            }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(CodeAudienceTags.step(audience, number))
                        .semantics(mergeDescendants = true) {}
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(26.dp).background(audience.wash, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        number.toString(),
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Step text sits on the card surface, not the audience ground, so it uses
                // onSurface rather than the audience ink.
                Text(
                    step,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
