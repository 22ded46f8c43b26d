package br.com.pritetec.inbox.html

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration

/**
 * HTML → `AnnotatedString` keeping paragraph breaks, list markers, a block-quote bar, monospace
 * code/pre, headings, links, and underline.
 *
 * This is a *readable email* renderer, not a CSS engine: it ignores colors/sizes set by the mail
 * client and collapses runs of whitespace. Tag and attribute matching lives in [HtmlTokenizer]; the
 * string building lives in [AnnotatedWriter].
 */
object AnnotatedHtml {

    fun render(
        html: String,
        linkColor: Color = Color(0xFF1D5FB4),
        quoteColor: Color = Color(0xFF5F6B7A),
        onLink: ((String) -> Unit)? = null,
    ): AnnotatedString {
        val linkStyles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        // Only URL annotations reach onLink. Without a callback the listener stays null and
        // Compose keeps its default URL handling.
        val listener = onLink?.let { cb -> LinkInteractionListener { link -> (link as? LinkAnnotation.Url)?.url?.let(cb) } }
        val writer = AnnotatedWriter(quoteColor, linkStyles, listener)
        HtmlTokenizer.walk(
            source = HtmlText.simplify(html),
            syntax = HtmlTokenizer.TagSyntax.SIMPLE,
            onText = writer::text,
            onTag = { tag -> if (tag.closing) writer.close(tag.name) else writer.open(tag.name, tag.attrs) },
        )
        return writer.finish().trim()
    }

    /** Trims leading spaces/newlines, and trailing whitespace and quote-bar marks. */
    private fun AnnotatedString.trim(): AnnotatedString {
        val s = text
        // The leading trim stops at anything other than a space or newline, so a leading tab or
        // quote bar stays.
        val start = s.indexOfFirst { it != '\n' && it != ' ' }
        if (start < 0) return AnnotatedString("")
        // Trailing quote bars go too, so a quoted line left holding only its bar does not remain
        // at the end.
        val end = s.indexOfLast { !it.isWhitespace() && it != '│' }
        if (end < start) return AnnotatedString("")
        return subSequence(start, end + 1)
    }
}
