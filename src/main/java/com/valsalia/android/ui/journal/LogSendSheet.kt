/*
 * Shows the log-sending bottom sheet as one of two screens, picked by model.reviewing: a form with
 * the note, a status footer and the send controls, or a read-only view of model.review split into
 * lines. All state is read from LogSendModel, and every user action goes to one of its methods, so
 * these composables keep nothing of their own except values remembered from the review text. While
 * model.sending is true, the sheet refuses to hide, Cancel is disabled and Send becomes a spinner.
 */
package com.valsalia.android.ui.journal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.theme.ZrBottomSheet

/**
 * The bottom sheet for sending the activity log: a note form, or a review of the whole document when
 * [LogSendModel.reviewing] is set. While a send is in flight the sheet cannot be swiped away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogSendSheet(model: LogSendModel) {
  // skipPartiallyExpanded opens the sheet straight to full height. The lambda vetoes only a move
  // to Hidden, and only while a send is running; any other state change is always allowed.
  val state =
    rememberModalBottomSheetState(
      skipPartiallyExpanded = true,
      confirmValueChange = { target -> target != SheetValue.Hidden || !model.sending },
    )
  ZrBottomSheet(onDismissRequest = model::dismiss, sheetState = state) {
    Column(
      Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .semantics { testTagsAsResourceId = true }
        .testTag("log-send-sheet"),
    ) {
      // Form and Review swap the whole subtree. Form's rememberScrollState leaves composition when
      // review opens, so its scroll position starts at the top again on return.
      if (model.reviewing) {
        Review(model)
      } else {
        Form(model)
      }
    }
  }
}

@Composable
private fun Form(model: LogSendModel) {
  // Cancel + Send up top.
  Row(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The side boxes on both ends share one 88dp minimum width. This keeps the weighted title
    // centred when Send is swapped for the narrower progress indicator.
    Box(Modifier.widthIn(min = 88.dp), contentAlignment = Alignment.CenterStart) {
      TextButton(
        onClick = model::cancel,
        modifier = Modifier.testTag("log-send-cancel"),
        enabled = !model.sending,
      ) { Text("Cancel") }
    }
    Text(
      text = "Send log",
      modifier =
        Modifier
          .weight(1f)
          .testTag("log-send-title"),
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
      maxLines = 1,
    )
    Box(Modifier.widthIn(min = 88.dp), contentAlignment = Alignment.CenterEnd) {
      // Replacing Send with a spinner while sending means it cannot be pressed twice for one send.
      if (model.sending) {
        CircularProgressIndicator(
          Modifier
            .padding(end = 16.dp)
            .size(20.dp)
            .testTag("log-send-progress"),
          strokeWidth = 2.dp,
        )
      } else {
        TextButton(
          onClick = model::send,
          modifier = Modifier.testTag("log-send-send"),
          enabled = model.canSend,
        ) {
          Text("Send", fontWeight = FontWeight.SemiBold)
        }
      }
    }
  }

  Column(
    Modifier
      .fillMaxWidth()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 24.dp)
      .padding(bottom = 24.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(
      text = "What happened",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 13.sp,
    )
    // Input is not capped here; an over-long note is reported through the noteTooLong footer case
    // instead.
    OutlinedTextField(
      value = model.note,
      onValueChange = model::onNoteChanged,
      modifier =
        Modifier
          .fillMaxWidth()
          .heightIn(min = 120.dp)
          .testTag("log-send-note"),
      minLines = 5,
    )

    val errorMessage = model.errorMessage
    // The footer is a pair of (text, isError). The first matching branch wins, so if model.sent
    // and model.noteTooLong are both true, "Sent. Thank you." is shown in the normal colour.
    val footer =
      when {
        // An error wins over the local checks.
        errorMessage != null -> {
          errorMessage to true
        }

        model.sent -> {
          "Sent. Thank you." to false
        }

        model.noteTooLong -> {
          JournalWords.noteTooLong(model.noteLength) to true
        }

        // The waiting prompt shows only while the model is not ready and it exists; otherwise the
        // plain prompt is used.
        !model.ready && model.words.waitingPrompt != null -> {
          model.words.waitingPrompt to false
        }

        else -> {
          model.words.prompt to false
        }
      }
    // footer.second chooses the error colour over onSurfaceVariant.
    Text(
      footer.first,
      modifier = Modifier.testTag("log-send-footer"),
      color =
        if (footer.second) {
          MaterialTheme.colorScheme.error
        } else {
          MaterialTheme.colorScheme.onSurfaceVariant
        },
      fontSize = 13.sp,
    )

    // In document mode there is no window choice.
    if (!model.documentMode) {
      Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
        LogWindowSection(model.windows, model::pick)
      }
    }

    // Review is enabled by the same model.ready flag that decides between waitingPrompt and prompt
    // above.
    TextButton(
      onClick = model::openReview,
      modifier = Modifier.padding(top = 8.dp).testTag("log-send-review"),
      enabled = model.ready,
    ) {
      Text("Review document", fontWeight = FontWeight.SemiBold)
    }
    Text(
      text = "The whole document, exactly as it goes to the server.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 13.sp,
    )
  }
}

@Composable
private fun Review(model: LogSendModel) {
  // The review is read once into a local, so the null check, both remember keys and the spinner
  // branch all see the same value.
  val review = model.review
  // Counted once per document rather than on every recomposition.
  val title =
    remember(review) {
      if (review == null) {
        ""
      } else {
        JournalWords.reviewTitle(Character.codePointCount(review, 0, review.length))
      }
    }
  // Sliced lazily: Compose only measures the visible lines rather than laying out the whole document as one string.
  val lines = remember(review) { review?.split('\n') ?: emptyList() }

  Column(Modifier.fillMaxWidth().fillMaxHeight().testTag("log-review")) {
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TextButton(
        onClick = model::closeReview,
        modifier = Modifier.testTag("log-review-back"),
      ) { Text("Back") }
      Text(
        text = title,
        modifier =
          Modifier
            .weight(1f)
            .padding(end = 16.dp)
            .testTag("log-review-title"),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
      )
    }

    // While review is null, the title above is "" and a spinner takes the place of the text.
    if (review == null) {
      Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
      }
    } else {
      SelectionContainer {
        LazyColumn(
          Modifier.fillMaxWidth().testTag("log-review-text"),
          contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
          // Each line becomes its own item with no key, and the index is ignored.
          itemsIndexed(lines) { _, line ->
            Text(
              text = line,
              fontFamily = FontFamily.Monospace,
              fontSize = 11.sp,
              color = MaterialTheme.colorScheme.onSurface,
            )
          }
        }
      }
    }
  }
}
