package br.com.pritetec.inbox.editor.script

import br.com.pritetec.inbox.html.HtmlEscape
import br.com.pritetec.inbox.html.HtmlText

object TemplateParts {

    private const val EXPR_OPEN = "{="
    private const val BLOCK_OPEN = "{%"
    private const val BLOCK_CLOSE = "%}"

    fun hasCode(html: String): Boolean = html.contains(EXPR_OPEN) || html.contains(BLOCK_OPEN)

    /**
     * Splits a template body into literals and numbered code spans. An opening
     * delimiter without its closing one raises [TemplateScriptError].
     */
    fun parse(html: String): List<TemplatePart> {
        val parts = ArrayList<TemplatePart>()
        var cursor = 0
        var number = 0
        while (cursor < html.length) {
            val open = nextOpening(html, cursor)
            if (open < 0) {
                parts.add(TemplatePart.Text(html.substring(cursor)))
                break
            }
            // Text parts are never empty, and adjacent spans produce no Text between them.
            if (open > cursor) parts.add(TemplatePart.Text(html.substring(cursor, open)))
            // Spans are counted from 1 across both kinds, for error messages.
            number++

            if (html.startsWith(BLOCK_OPEN, open)) {
                // The first `%}` ends the block, so blocks never nest.
                val close = html.indexOf(BLOCK_CLOSE, open + BLOCK_OPEN.length)
                if (close < 0) {
                    throw TemplateScriptError("Trecho $number: o bloco $BLOCK_OPEN não foi fechado com $BLOCK_CLOSE.")
                }
                parts.add(TemplatePart.Block(toCode(html.substring(open + BLOCK_OPEN.length, close)), number))
                cursor = close + BLOCK_CLOSE.length
            } else {
                // Tags are skipped and entities are decoded before CodeScan sees a character, so
                // markup never closes the expression.
                val close = closingBrace(html, open + EXPR_OPEN.length)
                if (close < 0) {
                    throw TemplateScriptError("Trecho $number: a expressão $EXPR_OPEN não foi fechada com }.")
                }
                parts.add(TemplatePart.Expr(toCode(html.substring(open + EXPR_OPEN.length, close)), number))
                cursor = close + 1
            }
        }
        return parts
    }

    private fun nextOpening(html: String, from: Int): Int {
        val expr = html.indexOf(EXPR_OPEN, from)
        val block = html.indexOf(BLOCK_OPEN, from)
        return listOf(expr, block).filter { it >= 0 }.minOrNull() ?: -1
    }

    private val lineBreaks = Regex("(?i)<br\\s*/?>|</(p|div|li|h[1-6])>")

    /**
     * Turns one code span's HTML into plain script text: line-breaking tags
     * become newlines, other tags are stripped, entities are decoded and
     * non-breaking spaces become plain spaces.
     */
    fun toCode(html: String): String {
        // Breaks are replaced before tags are stripped, and entities are decoded afterwards, so a
        // decoded `&lt;` is never stripped as a tag.
        val withBreaks = lineBreaks.replace(html, "\n")
        return HtmlEscape.decodeEntities(HtmlText.stripTags(withBreaks, ""))
            .replace('\u00A0', ' ')
            .trim()
    }

    /** Finds the `}` that closes a `{=` expression, or -1 if there is none. */
    private fun closingBrace(html: String, from: Int): Int {
        val scan = CodeScan()
        var i = from
        while (i < html.length) {
            val (c, advanced) = readAt(html, i)
            if (c != null && scan.closes(c)) return i
            // advanced is the last index consumed, so an entity or tag is skipped whole.
            i = advanced + 1
        }
        return -1
    }

    /**
     * Reads the character at [i], decoding an entity; a tag reads as null.
     * Also returns the index where the read ended.
     */
    private fun readAt(html: String, i: Int): Pair<Char?, Int> = when (html[i]) {
        '&' -> entityAt(html, i)
        '<' -> {
            val close = html.indexOf('>', i)
            // An unclosed tag swallows the rest of the input, so no brace is found.
            null to if (close < 0) html.length else close
        }
        else -> html[i] to i
    }

    /**
     * Decodes the entity at [i] when it ends with `;` within [ENTITY_MAX]
     * characters and decodes to exactly one character; otherwise reads a
     * literal `'&'`.
     */
    private fun entityAt(html: String, i: Int): Pair<Char?, Int> {
        var semi = -1
        // For example, "&amp;" has its `;` at i + 4, within reach.
        for (k in (i + 1)..minOf(html.length - 1, i + ENTITY_MAX)) {
            if (html[k] == ';') { semi = k; break }
        }
        if (semi < 0) return '&' to i
        val body = html.substring(i, semi + 1)
        // Unknown entities and multi-character results read as a literal `'&'`.
        return when (val decoded = HtmlEscape.decodeEntities(body).singleOrNull()) {
            null -> '&' to i
            else -> decoded to semi
        }
    }

    private const val ENTITY_MAX = 10
}
