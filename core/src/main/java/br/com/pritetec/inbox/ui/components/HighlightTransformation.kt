/*
 * Colours template source in a text field without changing its characters. filter copies the raw
 * text, asks TemplateHighlight for tokens, and adds a style over the range of each token whose
 * kind has a palette colour. Because nothing is inserted or removed, OffsetMapping.Identity keeps
 * cursor and selection offsets aligned with the underlying text.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import br.com.pritetec.inbox.editor.script.TemplateHighlight
import br.com.pritetec.inbox.editor.script.TokenKind

/** Colours template tokens with the [palette]; kinds without a colour stay plain. */
internal class HighlightTransformation(private val palette: CodePalette) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val annotated = buildAnnotatedString {
            append(text.text)
            for (token in TemplateHighlight.tokens(text.text)) {
                val color = palette.colors[token.kind] ?: continue
                // Keywords and delimiters also get semi-bold and comments italic, so they differ
                // by more than hue alone.
                val style = when (token.kind) {
                    TokenKind.Keyword ->
                        SpanStyle(color = color, fontWeight = FontWeight.SemiBold)
                    TokenKind.Comment ->
                        SpanStyle(color = color, fontStyle = FontStyle.Italic)
                    TokenKind.Delimiter ->
                        SpanStyle(color = color, fontWeight = FontWeight.SemiBold)
                    else -> SpanStyle(color = color)
                }
                // token.range is inclusive, so the exclusive end is last + 1: range 4..7 styles
                // offsets 4 up to 8. The clamp keeps the end within the text if a token reaches
                // past it.
                addStyle(style, token.range.first, (token.range.last + 1).coerceAtMost(text.length))
            }
        }
        return TransformedText(annotated, OffsetMapping.Identity)
    }
}
