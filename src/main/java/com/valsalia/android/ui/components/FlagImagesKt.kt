@file:JvmName("FlagImagesKt")

package com.valsalia.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import com.valsalia.android.ui.dashboard.BetaDashboardUi

/** Null by default, so lines outside [FlagPicturesFor] keep their emoji. */
val LocalFlagPictures = staticCompositionLocalOf<FlagImages?> { null }

/** Provides pictures for every caller inside. */
@Composable
fun FlagPicturesFor(content: @Composable () -> Unit) {
    // The application context outlives any one screen, so the remembered pictures are not tied to
    // this one.
    val context = LocalContext.current.applicationContext

    // There are no keys, so the pictures are built once for the life of this call in the
    // composition.
    val flagImages = remember { BetaDashboardUi.flagPictures(context) }

    // Because the local is static, providing a different value recomposes all of content, not just
    // its readers.
    CompositionLocalProvider(LocalFlagPictures provides flagImages, content = content)
}

/** A single line with its flags as pictures.  `size` matches the text beside it.  Without
 *  provided pictures a flag remains as the emoji it already was in the source text. */
@Composable
fun flaggedText(
    text: String,
    size: TextUnit,
): FlaggedLine {
    val flagImages = LocalFlagPictures.current

    // The provider is a key, so gaining or losing pictures rebuilds the line. A new size rebuilds
    // the placeholders.
    return remember(text, size, flagImages) {
        // With no provider, the line is the plain text and has no inline content.
        if (flagImages == null) return@remember FlaggedLine(AnnotatedString(text), emptyMap())

        val inline = mutableMapOf<String, InlineTextContent>()

        val annotated =
            buildAnnotatedString {
                for (run in FlagCode.runs(text)) {
                    when (run) {
                        is FlagCode.Run.Words -> append(run.text)

                        is FlagCode.Run.Flag -> {
                            val picture =
                                flagImages.picture(run.code)

                            if (picture == null) {
                                // No picture for this country: the emoji that was already there.
                                append(run.emoji)
                            } else {
                                // There is one id per country, so "🇬🇧 and 🇬🇧" gives two
                                // placeholders sharing one map entry.
                                val id = "flag:${run.code}"
                                // The source glyph is kept underneath, not inserted beside: a
                                // reader taking the text without the inline content gets back
                                // exactly the emoji it came with.
                                appendInlineContent(id, run.emoji)

                                // A repeated flag reuses the entry already made for its id.
                                if (id !in inline) {
                                    inline[id] =
                                        InlineTextContent(
                                            Placeholder(
                                                size,
                                                size,
                                                PlaceholderVerticalAlign.TextCenter,
                                            ),
                                        ) {
                                            // Marked in semantics as drawn as a picture.
                                            Image(
                                                picture,
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize()
                                                    .semantics { flagDrawnAs = "picture" },
                                                filterQuality = FilterQuality.High,
                                            )
                                        }
                                }
                            }
                        }
                    }
                }
            }

        FlaggedLine(annotated, inline)
    }
}
