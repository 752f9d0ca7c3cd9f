/*
 * Renders the feedback page as a top bar plus either a draft form or a confirmation, chosen by
 * model.sent. All state lives in FeedbackModel: the composables only read its text, contact,
 * sending, sent, canSend and errorMessage, and hand edits and the send tap back to its callbacks.
 * What appears therefore changes only when those model values change. Each interactive element
 * carries a test tag so UI tests can find it.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.floatingBarClearance

/**
 * Always shown under the message field, whatever the error state, unlike the contact explanation.
 */
private const val MESSAGE_EXPLANATION =
    "Tell us what happened, what you expected, and the node you were on if it matters."

/** How to reach you for a reply. The account already identifies you. */
private const val CONTACT_EXPLANATION =
    "Your message is linked to your account. Add an email or another way to reach you if you would like a reply."

/** Draft a message and send it; shows a confirmation once it has been sent. */
@Composable
fun FeedbackScreen(model: FeedbackModel, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        PageTopBar(
            title = SettingsPage.Feedback.title,
            onBack = onBack,
            backTag = "feedback-back",
            trailing = {
                if (model.sending) {
                    // Checked before sent, so while a send is in flight the Send button leaves
                    // composition and cannot be tapped again.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(20.dp)
                            .testTag("feedback-sending"),
                        strokeWidth = 2.dp,
                    )
                } else if (!model.sent) {
                    // Only reached when not sending and not yet sent, so the trailing slot is
                    // empty on the confirmation view. Tapping is further gated by model.canSend.
                    TextButton(
                        onClick = model::onSendClicked,
                        enabled = model.canSend,
                        modifier = Modifier.testTag("feedback-send"),
                    ) { Text("Send") }
                }
            },
        )
        // For example, sending=true and sent=false gives the spinner above the still-visible form,
        // while sent=true swaps the form for the confirmation.
        if (model.sent) Received(model, onBack) else Form(model)
    }
}

@Composable
private fun Form(model: FeedbackModel) {
    // The padding comes after verticalScroll, so it applies inside the scrolled content, and the
    // bottom gap of floatingBarClearance() is reached only at the end of the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = floatingBarClearance()),
    ) {
        SectionTitle("Message")
        // Edits go straight to model.onTextChanged, and the field shows whatever model.text then
        // holds.
        OutlinedTextField(
            value = model.text,
            onValueChange = model::onTextChanged,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp)
                .testTag("feedback-text"),
        )
        Footer(MESSAGE_EXPLANATION, tag = "feedback-message-footer")

        Spacer(Modifier.height(20.dp))

        // Single-line, with ContactKeyboard settings, so addresses are typed without
        // auto-capitalization or autocorrect changing them.
        OutlinedTextField(
            value = model.contact,
            onValueChange = model::onContactChanged,
            keyboardOptions = ContactKeyboard,
            singleLine = true,
            placeholder = { Text("Email or other reply details") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("feedback-contact"),
        )
        // Show the failure reason in place of the contact explanation.
        model.errorMessage?.let { Footer(it, error = true, tag = "feedback-error") }
            ?: Footer(CONTACT_EXPLANATION, tag = "feedback-contact-footer")

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Received(model: FeedbackModel, onBack: () -> Unit) {
    // Arrangement.Center only centres vertically when the content is shorter than the screen;
    // otherwise the column simply scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(32.dp)
            .padding(bottom = floatingBarClearance()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null, so accessibility services treat the check icon as
        // decorative; the headline below carries the meaning.
        Glyph(R.drawable.ic_ms_check_circle_fill, null, tint = tileGreen, modifier = Modifier.size(54.dp))
        Spacer(Modifier.height(14.dp))
        Text(
            "Your request has been received.",
            modifier = Modifier.testTag("feedback-received"),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            text = if (model.contact.trim().isEmpty()) {
                "Thank you. Every message is read."
            } else {
                "We'll get back to you."
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("feedback-received-line"),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(22.dp))
        // Reuses the same onBack as the top bar, so Done and back leave the page the same way.
        Button(onClick = onBack, modifier = Modifier.testTag("feedback-done")) { Text("Done") }
    }
}

/**
 * Declared at file level so one instance serves every recomposition. The email keyboard type shows
 * the @ key.
 */
private val ContactKeyboard = KeyboardOptions(
    capitalization = KeyboardCapitalization.None,
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Email,
)
