package br.com.pritetec.inbox.html

/**
 * Conversion of HTML bodies to plain text, to `>`-quoted plain text and to the simplified HTML
 * used by the renderer.
 */
internal object HtmlText {

    // Removes whole elements named by the alternation [names], contents included, putting
    // [replacement] in their place. `spaceBeforeGt` allows whitespace before the closer's `>`.
    internal fun dropElements(
        s: String,
        names: String,
        replacement: String = "",
        spaceBeforeGt: Boolean = false
    ): String = s.replace(
        """(?is)<($names)[^>]*>.*?</\1${if (spaceBeforeGt) """\s*""" else ""}>""".toRegex(),
        replacement
    )

    // Pre-compiled once and reused.
    private val comments = "(?is)<!--.*?-->".toRegex()
    private val spaces = "\\s+".toRegex()
    private val remoteSrc = HtmlTokenizer.attributePattern("data-wes-remote-src", unquoted = false, wordBoundary = false)

    // Sentinels marking blockquote boundaries in toQuotedPlainText.
    private const val QUOTE_OPEN = '\u0001'
    /**
     * Neither sentinel is whitespace, so trim and the whitespace patterns in toPlainText leave
     * them in place.
     */
    private const val QUOTE_CLOSE = '\u0002'

    // Replaces every tag with [replacement]; `allowEmpty` also matches `<>`.
    internal fun stripTags(s: String, replacement: String = "", allowEmpty: Boolean = false): String =
        s.replace((if (allowEmpty) "<[^>]*>" else "<[^>]+>").toRegex(), replacement)

    /**
     * An unterminated comment has no match and is left in place.
     */
    internal fun dropComments(s: String): String = s.replace(comments, "")

    // `<br>` and closing `div`/`li`/`tr` become one newline, closing [paragraphs] elements two.
    internal fun blocksToLines(s: String, paragraphs: String): String =
        s.replace("(?i)<br\\s*/?>".toRegex(), "\n")
            .replace("(?i)</($paragraphs)>".toRegex(), "\n\n")
            .replace("(?i)</(div|li|tr)>".toRegex(), "\n")

    /** Collapses every whitespace run into a single space. */
    fun collapseSpaces(s: String): String = s.replace(spaces, " ")

    fun toPlainText(html: String): String {
        var s = dropElements(html, "script|style|head")
        // Must run before stripTags, which would remove the closing tags it keys on.
        s = blocksToLines(s, "p|h[1-6]|blockquote")
        // Each list item starts with a bullet.
        s = s.replace("(?i)<li\\b[^>]*>".toRegex(), "\u2022 ")
        s = stripTags(s)
        // Entities are decoded only after tags are stripped, so an encoded `&lt;b&gt;` survives as
        // text.
        s = HtmlEscape.decodeEntities(s)
        // Example: "a \n\n\n\nb" becomes "a\n\nb"; at most one blank line remains.
        s = s.replace("""[ \t]+\n""".toRegex(), "\n").replace("\n{3,}".toRegex(), "\n\n")
        return s.trim()
    }

    // Plain text with one `> ` prefix per blockquote depth; table cells are joined with spaces.
    fun toQuotedPlainText(html: String): String {
        // Blockquote boundaries are marked with sentinel control characters that survive toPlainText.
        val marked = html.replace("(?i)<blockquote(?:\\s[^>]*)?>".toRegex(), "<p>$QUOTE_OPEN")
            .replace("(?i)</blockquote\\s*>".toRegex(), "$QUOTE_CLOSE</p>")
            // A table cell is inline: keep adjacent cell texts apart.
            .replace("(?i)</t[dh]>".toRegex(), " ")
        // Depth per line: leading sentinels count for the line itself, the others for the lines after it.
        var depth = 0
        val lines = toPlainText(marked).lines().map { raw ->
            raw.takeWhile { it == QUOTE_OPEN || it == QUOTE_CLOSE }
                .forEach { depth += if (it == QUOTE_OPEN) 1 else -1 }
            // Unbalanced closing sentinels never give a line a negative prefix count.
            val lineDepth = depth.coerceAtLeast(0)
            val text = raw.dropWhile { it == QUOTE_OPEN || it == QUOTE_CLOSE }.also {
                it.forEach { c -> if (c == QUOTE_OPEN) depth++ else if (c == QUOTE_CLOSE) depth-- }
            }
            // Trailing spaces are trimmed so a line holding only sentinels or spaces counts as
            // blank below.
            lineDepth to text.filterNot { it == QUOTE_OPEN || it == QUOTE_CLOSE }.trimEnd()
        }
        val out = mutableListOf<String>()
        lines.forEachIndexed { i, (lineDepth, content) ->
            // A blank line takes the smallest depth of itself and its nearest non-blank neighbours.
            val d = if (content.isNotEmpty()) lineDepth
            else minOf(lineDepth, depthAround(lines, i, -1), depthAround(lines, i, 1))
            val line = when {
                d == 0 -> content
                // Blank quoted lines get bare markers with no trailing space, e.g. ">>" at depth
                // 2.
                content.isEmpty() -> ">".repeat(d)
                else -> "> ".repeat(d) + content
            }
            // Never two identical blank lines in a row.
            if (content.isEmpty() && out.lastOrNull() == line) return@forEachIndexed
            out.add(line)
        }
        // Collapse runs of blank lines into one.
        return out.joinToString("\n").replace("\n{3,}".toRegex(), "\n\n").trim()
    }

    // Depth of the nearest non-blank line from [i] in direction [step], 0 if there is none.
    private fun depthAround(lines: List<Pair<Int, String>>, i: Int, step: Int): Int {
        var j = i + step
        while (j in lines.indices && lines[j].second.isEmpty()) j += step
        return lines.getOrNull(j)?.first ?: 0
    }

    /** Text for list snippets: invisible elements and tags replaced by spaces, entities decoded. */
    fun snippetText(html: String): String = stripTags(
        dropElements(html, "style|script|title|head", replacement = " ", spaceBeforeGt = true),
        " ", allowEmpty = true
    ).let(HtmlEscape::decodeEntities)

    /**
     * Simplified HTML for the renderer: comments, invisible elements, images and document-level
     * tags are removed; table rows become line breaks and table cells spaces.
     */
    fun simplify(html: String): String {
        // Comments go first, so a tag inside a comment cannot pair with a real closer in
        // dropElements.
        var s = dropComments(html)
        s = dropElements(s, "script|style|head|title")
        s = s.replace("(?is)<img[^>]*>".toRegex(), "")
            .replace("(?is)</?(html|body|meta|link)[^>]*>".toRegex(), "")
            .replace("(?i)</tr>".toRegex(), "<br>")
            .replace("(?i)</td>".toRegex(), " ")
        return s.trim()
    }

    // Distinct web URLs held in `data-wes-remote-src` attributes.
    fun remoteImages(html: String?): List<String> {
        if (html == null) return emptyList()
        // Values are decoded after extraction, so `&amp;` becomes `&`; duplicates keep the first
        // occurrence's position.
        return remoteSrc.findAll(html).mapNotNull(HtmlTokenizer::valueOf).map(HtmlEscape::decodeEntities)
            .filter { HtmlLinks.isWeb(it, false) }.distinct().toList()
    }
}
