package com.valsalia.android.ui.components

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.AnnotatedString

/** A line of text with its flags drawn as pictures rather than emoji. */
class FlaggedLine(val text: AnnotatedString, val inline: Map<String, InlineTextContent>)
