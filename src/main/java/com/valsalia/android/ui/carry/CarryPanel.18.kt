package com.valsalia.android.ui.carry

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.settings.RelativeAge
import com.valsalia.core.logic.OperatorPictureRows
import com.valsalia.core.models.OperatorPicture
import java.time.Instant

// Heading of one server: the carry tallies, the "asked" age line and the compared or
// not-compared note.
@Composable
private fun ServerHead(
    picture: OperatorPicture,
    label: String,
    tally: OperatorPictureRows.Tally,
    compared: Boolean,
    askedAt: Instant?,
    onlyDiffering: Boolean,
    onOnlyDiffering: (Boolean) -> Unit,
    reload: () -> Unit,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier.fillMaxWidth().testTag("carry-server-head"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Headline: the carry count for others, set big.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Bottom alignment keeps the 22sp count and the 15sp word on a shared lower edge.
            Text(
                tally.carryForOthers.toString(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )
            Text(
                CarryWords.ofNodes(tally.nodes),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        Text(CarryWords.howOften(label, picture.days), fontSize = 12.sp, color = muted)

        // The age line ticks through [Ticking]; Ask again sits on the same line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no askedAt, the row shows only Ask again; the age text lives inside Ticking,
            // which supplies the current time for it.
            if (askedAt != null) Ticking { now ->
                Text(CarryWords.asked(RelativeAge.text(askedAt, now)), fontSize = 12.sp, color = muted)
            }
            Text(
                "Ask again",
                modifier = Modifier
                    .clickable(onClick = reload)
                    .testTag("carry-ask-again"),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // The cut and ok lines compare against this phone's own check, so they appear only when
        // one exists; otherwise the note says why they are absent.
        if (compared) {
            Text(
                "Your check against theirs",
                modifier = Modifier.padding(top = 2.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = muted,
            )
            TallyLine("you: cut", RED, tally.cutForMe, CarryWords.cutLine(tally.cutForMe))
            TallyLine("you: ok", GREEN, tally.carriedForMe, CarryWords.okLine(tally.carriedForMe))
            // The only-differing filter is shown only when compared, so with no comparison the
            // onlyDiffering value has no visible control here.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                segmentedChoices(onlyDiffering, onOnlyDiffering, tally)
            }
        } else {
            Text(
                "Not compared: this network has not been measured on this phone yet.",
                fontSize = 12.sp,
                color = muted,
            )
        }
    }
}
