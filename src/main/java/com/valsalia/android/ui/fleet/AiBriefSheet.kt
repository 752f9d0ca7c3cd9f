/*
 * Shows an AI brief in a Compose bottom sheet whose content comes from an AiBriefModel. The sheet
 * keeps no state of its own: it reads the model's fields each time it composes and sends taps to
 * the model's methods (copyPrompt, togglePrompt, chooseStyle, ask). AiBriefSheet stacks the
 * heading with its prompt controls, the network line, a scrolling body, the model line, the voice
 * picker and two actions. BriefContent picks one body by a fixed order: prompt, then text being
 * written, then brief, then failure, then a progress row. Dismissing the sheet and tapping "Got
 * it" both call the same onDone.
 */
package com.valsalia.android.ui.fleet

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.models.AssistantStyle

/**
 * The AI brief in a bottom sheet: the heading keeps a copy control and a
 * toggle for the prompt the model was handed, the network name keeps its
 * place, the reading scrolls on its own, and the model that wrote it is named
 * in a quiet line; "Got it" closes the sheet and "Ask again" writes a fresh one.
 *
 * An empty [model] reads as a model being asked, never as a quiet blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiBriefSheet(model: AiBriefModel, onDone: () -> Unit) {
    // The palette is read from the composition local, and the context is captured here so the copy
    // lambda can reach the clipboard service later.
    val p = TilePalette.current
    val context = LocalContext.current

    // With skipPartiallyExpanded set, the sheet opens straight to full height. A swipe or scrim
    // dismissal runs the same onDone as "Got it", so both ways out behave the same.
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = p.ground,
    ) {
        // spacedBy(14.dp) puts the gap between children, so a missing network or model line leaves
        // no extra blank space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // The sheet is its own composition tree, so it gets its own
                // id-tagging island.
                .semantics { testTagsAsResourceId = true }
                .testTag("ai-brief-sheet")
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The heading and its copy arm. Copying hands the model's prompt to
            // the clipboard and nothing else.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the sparkle as decorative, so the heading text
                // alone is announced.
                Glyph(
                    id = R.drawable.ic_ms_auto_awesome_fill,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = p.label,
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets the title take the spare width and pushes the prompt buttons to
                // the row's end.
                Text(
                    "AI mode",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = p.label,
                    modifier = Modifier.weight(1f),
                )
                // The value passed to let is not used; the block is only a null check, so both
                // prompt buttons appear only when the model has a prompt.
                model.prompt?.let {
                    // What the model was handed is only copyable while it is
                    // the thing on screen.
                    if (model.showingPrompt) {
                        // This lambda only writes the string that copyPrompt passes to it. Whether
                        // and when copyPrompt calls it is up to the model.
                        TextButton(
                            onClick = {
                                model.copyPrompt { prompt ->
                                    val clipboard =
                                        context.getSystemService(ClipboardManager::class.java)
                                    // getSystemService can return null, and the safe call then
                                    // skips the copy without an error.
                                    clipboard?.setPrimaryClip(
                                        ClipData.newPlainText("Prompt", prompt),
                                    )
                                }
                            },
                            modifier = Modifier
                                .semantics {
                                    contentDescription =
                                        "Copy the prompt the model was handed"
                                }
                                .testTag("ai-brief-copy"),
                        ) {
                            // Comparing with true means a null copied state reads as "Copy".
                            Text(
                                text = if (model.copied == true) "Copied" else "Copy",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = p.secondary,
                            )
                        }
                    }
                    // The toggle is shown whenever a prompt exists, while the copy button above it
                    // appears only in prompt view.
                    TextButton(
                        onClick = model::togglePrompt,
                        modifier = Modifier
                            .semantics {
                                // The description and the label both name the view the tap
                                // switches to, not the view now on screen.
                                contentDescription = if (model.showingPrompt) {
                                    "Show the brief"
                                } else {
                                    "Show the prompt the model was handed"
                                }
                            }
                            .testTag("ai-brief-prompt"),
                    ) {
                        Text(
                            text = if (model.showingPrompt) "Brief" else "Prompt",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = p.secondary,
                        )
                    }
                }
            }

            // The network's name keeps its own line, where the user reads which
            // network this brief is for.
            val network = model.brief?.network?.takeIf { it.isNotEmpty() }
            // takeIf treats an empty name the same as a missing one, so no empty line is drawn.
            if (network != null) {
                Text(
                    network,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = p.label,
                    modifier = Modifier.testTag("ai-brief-network"),
                )
            }

            // The reading scrolls on its own, from the top.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // weight(1f) on the wrapping column gives the body whatever height is left, so the
                // heading, picker and actions stay fixed while only the body scrolls.
                BriefContent(model)
            }

            // The model that wrote the reading, named in a quiet line under it.
            val briefModel = model.brief?.model?.takeIf { it.isNotEmpty() }
            // As with the network line, an empty model name is dropped the same way a null one is.
            if (briefModel != null) {
                Text(
                    briefModel,
                    fontSize = 12.sp,
                    color = p.tertiary,
                    modifier = Modifier.testTag("ai-brief-model"),
                )
            }

            // The voice picker: one segment per style.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Voice" },
            ) {
                // The order of entries sets the order of the segments. itemShape(index, size)
                // rounds only the outer corners of the first and last segments. Each segment's tag
                // is built from the style's rawValue.
                AssistantStyle.entries.forEachIndexed { index, style ->
                    SegmentedButton(
                        selected = model.style == style,
                        onClick = { model.chooseStyle(style) },
                        shape = SegmentedButtonDefaults.itemShape(
                            index,
                            AssistantStyle.entries.size,
                        ),
                        modifier = Modifier.testTag(AiTags.briefStyle(style.rawValue)),
                        icon = {},
                        label = {
                            Text(
                                style.title,
                                fontSize = 14.sp,
                                maxLines = 1,
                            )
                        },
                    )
                }
            }

            // The two actions hang together at the bottom.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button is disabled only when loading is exactly true; null or false leave
                // "Ask again" tappable.
                CapsuleButton(
                    title = "Ask again",
                    ink = p.label,
                    fill = p.tile,
                    enabled = model.loading != true,
                    tag = "ai-brief-ask-again",
                    onClick = model::ask,
                )
                // "Got it" is always enabled, so the sheet can be closed even while a brief is
                // loading.
                CapsuleButton(
                    title = "Got it",
                    ink = p.onPill,
                    fill = p.pill,
                    enabled = true,
                    tag = "ai-brief-done",
                    onClick = onDone,
                )
            }
        }
    }
}

/**
 * What the brief area shows: the handed-over prompt once the reveal is opened,
 * else the brief as it is being written and, at last, the brief. A failed call
 * is said plainly instead; with nothing yet, a reading indicator.
 */
@Composable
private fun BriefContent(model: AiBriefModel) {
    val p = TilePalette.current
    val prompt = model.prompt
    val writing = model.writing
    val brief = model.brief
    val failure = model.failure

    // Order matters here. An open prompt view wins even over text being written, and writing wins
    // over a finished brief. For example, with writing non-null and an older brief present, the
    // partial text is shown. If showingPrompt is true but prompt is null, the check falls through
    // to the later branches.
    if (model.showingPrompt == true && prompt != null) {
        // The prompt sits in a SelectionContainer, so the user can also select part of it by hand,
        // besides the copy button.
        SelectionContainer {
            Text(
                prompt,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                color = p.secondary,
                modifier = Modifier.testTag("ai-brief-prompt-text"),
            )
        }
    } else if (writing != null) {
        // Text being written is not selectable, unlike the finished brief. It uses the same
        // "ai-brief-text" tag, so a test finds the body under one tag in either state.
        Text(
            writing,
            fontSize = 15.sp,
            color = p.label,
            modifier = Modifier.testTag("ai-brief-text"),
        )
    } else if (brief != null) {
        SelectionContainer {
            Text(
                brief.text,
                fontSize = 15.sp,
                color = p.label,
                modifier = Modifier.testTag("ai-brief-text"),
            )
        }
    } else if (failure != null) {
        // A failure is shown only when there is neither writing nor a brief, so an existing brief
        // hides a later failure.
        Text(
            failure,
            fontSize = 15.sp,
            color = p.secondary,
            modifier = Modifier.testTag("ai-brief-failure"),
        )
    } else {
        // This is the fallback when prompt view is off and writing, brief and failure are all
        // null. It is what an empty model shows.
        Row(
            modifier = Modifier
                .padding(vertical = 8.dp)
                .testTag("ai-brief-reading"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = p.secondary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "Reading your network and what the fleet measured on it",
                fontSize = 12.sp,
                color = p.tertiary,
            )
        }
    }
}

/** A pill action that takes an equal share of its row. */
@Composable
private fun RowScope.CapsuleButton(
    title: String,
    ink: Color,
    fill: Color,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // clip comes before background so the fill is drawn inside the circle shape. weight(1f) gives
    // each pill in the row an equal share of the width left after the 10.dp gap. heightIn keeps
    // each pill at least 48.dp tall.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(fill)
            .testTag(tag),
    ) {
        // The text color is set directly to ink, the color the caller passes in.
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ink)
    }
}
