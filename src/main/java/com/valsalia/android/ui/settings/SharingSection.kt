/*
 * Draws the Sharing settings section: a title, one card holding a row that toggles the view
 * model's resourceChecks, and a footer of explanatory text. The view model owns the state. The row
 * reads viewModel.resourceChecks and hands each change to onResourceChecksChanged, so the shown
 * value follows the model.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.theme.ZrSwitch

@Composable
fun SharingSection(viewModel: AppViewModel) {
	Column(
		modifier = Modifier.fillMaxWidth().testTag(SharingTags.SECTION),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		SectionTitle(SharingWords.TITLE, SharingTags.TITLE)
		SettingsCard {
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.heightIn(min = 52.dp)
					.toggleable(
						value = viewModel.resourceChecks,
						role = Role.Switch,
						onValueChange = viewModel::onResourceChecksChanged,
					)
					.testTag(SharingTags.SWITCH)
					.padding(horizontal = 16.dp, vertical = 10.dp),
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.CenterVertically,
			) {
				Tile(R.drawable.ic_ms_bar_chart_fill, tilePurple)
				Spacer(Modifier.width(12.dp))
				Text(
					text = SharingWords.SWITCH,
					modifier = Modifier.weight(1f),
					color = MaterialTheme.colorScheme.onSurface,
					fontSize = 16.sp,
				)
				Spacer(Modifier.width(8.dp))
				// The whole row toggles; the switch only shows the state.
				ZrSwitch(viewModel.resourceChecks, null)
			}
		}
		Footer(text = SharingWords.FOOTER, tag = SharingTags.FOOTER)
		Spacer(Modifier.height(20.dp))
	}
}
