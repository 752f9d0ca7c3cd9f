package com.valsalia.android.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text as MarkdownText
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/** The legal documents are CommonMark; one parser serves every read. */
private val markdown: Parser = Parser.builder().build()

/** The document's opening level-one heading, the one its title is read from; null without one. */
private fun titleHeading(document: Node): Heading? =
    (document.firstChild as? Heading)?.takeIf { it.level == 1 }

/** The title of a legal document: the plain text of its opening `# ` heading, or null. */
fun legalTitle(text: String): String? =
    titleHeading(markdown.parse(text))?.let { inline(it).text.trim() }?.ifEmpty { null }

/**
 * A legal document drawn from its Markdown: headings, paragraphs, bullet and numbered lists,
 * quotes, code and rules, with emphasis, code spans and links inside the text. With [withTitle]
 * false the opening heading is left out, for a screen that shows [legalTitle] itself.
 */
@Composable
fun LegalMarkdownBody(text: String, withTitle: Boolean = true, modifier: Modifier = Modifier) {
    val document = remember(text) { markdown.parse(text) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Blocks(document, skip = if (withTitle) null else titleHeading(document))
    }
}

/** A node's children, in document order. */
private fun Node.children(): Sequence<Node> = generateSequence(firstChild) { it.next }

@Composable
private fun Blocks(parent: Node, skip: Node? = null) {
    for (node in parent.children()) if (node !== skip) Block(node)
}

@Composable
private fun Block(node: Node) {
    val type = MaterialTheme.typography
    when (node) {
        is Heading -> Text(
            inline(node),
            modifier = Modifier.semantics { heading() },
            style = when (node.level) { 1 -> type.titleLarge; 2 -> type.titleMedium; else -> type.titleSmall },
            fontWeight = FontWeight.SemiBold,
        )
        is Paragraph -> Text(inline(node), style = type.bodyMedium)
        is BulletList, is OrderedList -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val first = (node as? OrderedList)?.markerStartNumber ?: 1
            node.children().filterIsInstance<ListItem>().forEachIndexed { i, item ->
                Row {
                    Text(if (node is OrderedList) "${first + i}." else "•", style = type.bodyMedium)
                    Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Blocks(item) }
                }
            }
        }
        is BlockQuote -> CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
            Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Blocks(node) }
        }
        is FencedCodeBlock -> Text(node.literal.trimEnd(), style = type.bodySmall, fontFamily = FontFamily.Monospace)
        is IndentedCodeBlock -> Text(node.literal.trimEnd(), style = type.bodySmall, fontFamily = FontFamily.Monospace)
        is ThematicBreak -> HorizontalDivider(Modifier.width(48.dp))
        else -> Blocks(node)
    }
}

/** The inline content of a block as styled text; a link opens its address when tapped. */
private fun inline(block: Node): AnnotatedString = buildAnnotatedString { appendInline(block) }

private fun AnnotatedString.Builder.appendInline(parent: Node) {
    for (node in parent.children()) {
        when (node) {
            is MarkdownText -> append(node.literal)
            is Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(node.literal) }
            is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInline(node) }
            is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInline(node) }
            is Link -> withLink(LinkAnnotation.Url(node.destination, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)))) {
                appendInline(node)
            }
            is SoftLineBreak -> append(' ')
            is HardLineBreak -> append('\n')
            else -> appendInline(node)
        }
    }
}
