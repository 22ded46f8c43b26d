/*
 * Turns a stream of text chunks and tag open/close events into a styled AnnotatedString, using one
 * builder plus a few counters that describe the current layout. Block tags go through newline and
 * lineBreak, which track how many newlines already end the output so that adjacent blocks do not
 * stack extra blank lines. Inline tags push a style or link and record it on the open stack, so
 * close and finish can pop exactly the spans they pushed. All visible text passes through raw,
 * which adds the quote bars at the start of a line and keeps the newline bookkeeping current.
 */
package br.com.pritetec.inbox.html

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import kotlin.math.max

/** Accumulates the layout state and spans as [AnnotatedHtml] feeds it [text] and open/close events. */
internal class AnnotatedWriter(
    private val quoteColor: Color,
    private val linkStyles: TextLinkStyles,
    private val listener: LinkInteractionListener?,
) {
    private val builder = AnnotatedString.Builder()
    /**
     * Entries are searched from the top by name, so nested tags with the same name close innermost
     * first; a -1 entry still matches its closing tag but pops nothing.
     */
    private val open = mutableListOf<Pair<String, Int>>() // tag-name → span token; -1 = no real span
    /**
     * pre and quote are nesting depths rather than flags; their closing handlers clamp at zero, so
     * stray closing tags cannot drive them negative.
     */
    private var pre = 0
    private var quote = 0
    /**
     * Starts true so whitespace at the very start of the document is dropped.
     */
    private var lastWasSpace = true
    private val listCounters = mutableListOf<Int>() // one per open list: last number used; -1 = bullet
    private var empty = true
    /**
     * Count of newlines currently ending the output, which lets newline(n) add only the missing
     * ones.
     */
    private var trailingNl = 0
    private var pendingPrefix = false // re-emit the quote bar at the start of the next line mid-quote

    /** Closes anything still open so every pushed span is popped, then seals the string. */
    fun finish(): AnnotatedString {
        while (open.isNotEmpty()) open.removeAt(open.lastIndex).second.takeIf { it >= 0 }?.let { builder.pop(it) }
        return builder.toAnnotatedString()
    }

    fun text(text: String) {
        val decoded = HtmlEscape.decodeEntities(text)
        if (pre > 0) {
            raw(decoded)
            // Updated even inside pre so that text following the block does not begin with a
            // second space.
            lastWasSpace = decoded.endsWith(' ') || decoded.endsWith('\n')
            return
        }
        // Runs of whitespace become one space; leading whitespace is dropped after a space.
        val collapsed = decoded.replace(spaces, " ").let { if (lastWasSpace) it.trimStart() else it }
        if (collapsed.isEmpty()) return
        raw(collapsed)
        lastWasSpace = collapsed.endsWith(' ')
    }

    fun open(name: String, attrs: String) {
        when (name) {
            "br" -> lineBreak()
            "p" -> newline(2)
            "h1", "h2", "h3", "h4", "h5", "h6" -> {
                newline(2)
                // h4 to h6 fall to 1f, so they are only bold at body size.
                val scale = when (name) { "h1" -> 1.4f; "h2" -> 1.25f; "h3" -> 1.1f; else -> 1f }
                push(name, SpanStyle(fontSize = scale.em, fontWeight = FontWeight.Bold))
            }
            // Block containers each start on a new line.
            "table", "tr", "div", "section", "article", "header", "footer" -> newline(1)
            "hr" -> {
                newline(1)
                raw("─".repeat(8))
                newline(1)
            }
            else -> openInline(name, attrs)
        }
    }

    private fun openInline(name: String, attrs: String) {
        when (name) {
            "strong", "b" -> push(name, SpanStyle(fontWeight = FontWeight.Bold))
            "em", "i" -> push(name, SpanStyle(fontStyle = FontStyle.Italic))
            "u" -> push(name, SpanStyle(textDecoration = TextDecoration.Underline))
            "pre" -> {
                newline(1)
                pre++
                push(name, SpanStyle(fontFamily = FontFamily.Monospace))
            }
            "code" -> push(name, SpanStyle(fontFamily = FontFamily.Monospace))
            "blockquote" -> {
                // Each quote level adds one bar at the start of its lines (see [raw]).
                quote++
                newline(1)
                push(name, SpanStyle(color = quoteColor))
            }
            "ul" -> openList(-1)
            "ol" -> openList(0)
            "li" -> listItem()
            "a" -> link(name, attrs)
            else -> {}
        }
    }

    fun close(name: String) {
        when (name) {
            "p" -> newline(2)
            "table", "tr", "li", "div", "section", "article", "header", "footer" -> newline(1)
            "h1", "h2", "h3", "h4", "h5", "h6" -> {
                closeTo(name)
                newline(2)
            }
            "pre" -> {
                closeTo(name)
                pre = (pre - 1).coerceAtLeast(0)
                newline(1)
            }
            "blockquote" -> {
                closeTo(name)
                quote = (quote - 1).coerceAtLeast(0)
                newline(1)
            }
            "ul", "ol" -> {
                // The size check keeps a stray closing list tag from throwing on an empty list.
                if (listCounters.isNotEmpty()) listCounters.removeAt(listCounters.lastIndex)
                newline(1)
            }
            else -> closeTo(name)
        }
    }

    private fun push(name: String, style: SpanStyle) {
        open += name to builder.pushStyle(style)
    }

    private fun openList(counter: Int) {
        listCounters += counter
        newline(1)
    }

    private fun listItem() {
        newline(1)
        // Example: "ol" stores 0, so the first item writes "1. " and stores 1, and the next writes
        // "2. "; "ul" stores -1, and an item outside any list has depth -1, so both get a bullet.
        val depth = listCounters.lastIndex
        val marker = if (depth < 0 || listCounters[depth] < 0) "• "
            else "${listCounters[depth] + 1}. ".also { listCounters[depth] = listCounters[depth] + 1 }
        raw(marker)
        // The marker ends in a space, so leading whitespace in the item's text is trimmed.
        lastWasSpace = true
    }

    private fun link(name: String, attrs: String) {
        val href = HtmlTokenizer.attribute(attrs, HREF)?.let(HtmlEscape::decodeEntities)?.trim()
        // A missing or non-web href still records a -1 entry, so the closing tag matches without
        // popping any span.
        if (href == null || !HtmlLinks.isWeb(href)) {
            open += name to -1
            return
        }
        open += name to builder.pushLink(LinkAnnotation.Url(href, linkStyles, listener))
    }

    private fun raw(s: String) {
        if (s.isEmpty()) return
        // The bars are written only before the first text of a line; at quote depth 2 the prefix
        // is "│ │ ".
        if (pendingPrefix && quote > 0) {
            builder.append("│ ".repeat(quote))
        }
        pendingPrefix = false
        builder.append(s)
        empty = false
        // Example: "ab\n\n" sets 2, a following "\n" raises it to 3, and "x" resets it to 0.
        trailingNl = if (s.all { it == '\n' }) trailingNl + s.length else (s.length - s.trimEnd('\n').length)
    }

    private fun lineBreak() {
        // A break before any content is ignored, so the output never starts with a blank line.
        if (!empty) {
            builder.append('\n')
            trailingNl++
            pendingPrefix = quote > 0
        }
        lastWasSpace = true
    }

    /** Ensures the output ends with at least [count] newlines, unless nothing was written yet. */
    private fun newline(count: Int) {
        if (empty) return
        // Example: with trailingNl 0, newline(2) writes one full-size newline and one half-size
        // newline; with trailingNl 1, it writes just one half-size newline.
        repeat((count - trailingNl).coerceAtLeast(0)) {
            // Newlines after the first are drawn at half size so paragraph gaps stay compact.
            if (trailingNl + it >= 1) builder.withStyle(SpanStyle(fontSize = 0.5.em)) { append('\n') }
            else builder.append('\n')
        }
        // max keeps the higher count, so newline(1) after a paragraph gap leaves trailingNl at 2.
        trailingNl = max(trailingNl, count)
        pendingPrefix = quote > 0
        lastWasSpace = true
    }

    /** Closes the nearest matching open tag, dropping any unclosed children above it. */
    private fun closeTo(name: String) {
        // With no match the closing tag is ignored; otherwise every unclosed child above the match
        // is popped as well.
        val idx = open.indexOfLast { it.first == name }
        if (idx < 0) return
        while (open.size > idx) open.removeAt(open.lastIndex).second.takeIf { it >= 0 }?.let { builder.pop(it) }
    }

    private companion object {
        val HREF = HtmlTokenizer.attributePattern("href", unquoted = false)
        val spaces = Regex("\\s+")
    }
}
