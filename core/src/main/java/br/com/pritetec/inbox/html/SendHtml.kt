package br.com.pritetec.inbox.html

/**
 * Turns message content into the HTML that gets sent.
 *
 * Three roads in:
 *  - [fromEditor] takes ContentEditable's output;
 *  - [fromText] renders a plain-text draft;
 *  - [escape] escapes text as it is.
 *
 * [sanitize] applies a [Policy] to the markup.
 */
object SendHtml {
    /**
     * How the markup is sanitised:
     *
     * - [Policy.BASIC]: through [SendSanitizer], then tidied of empty leftovers.
     * - [Policy.AUTHORED]: through [AuthoredHtml].
     */
    enum class Policy { BASIC, AUTHORED }

    fun sanitize(html: String, policy: Policy = Policy.BASIC, restoreRemoteImages: Boolean = true): String =
        when (policy) {
            Policy.BASIC -> tidy(SendSanitizer(html).run())
            Policy.AUTHORED -> AuthoredHtml(html, restoreRemoteImages).run()
        }

    /**
     * ContentEditable's markup, made ready to send: paragraphs are joined into line breaks,
     * the result is sanitised with [Policy.BASIC], and `&gt;`-quoted lines become blockquotes.
     */
    fun fromEditor(editorHtml: String): String {
        // Adjacent paragraphs become a single line break.
        val oneShape = editorHtml
            .replace(Regex("</p>\\s*<p(\\s[^>]*)?>"), "<br>")
        // Drop breaks right after a closing block and at the very start.
        val s = oneShape
            .replace(Regex("(</(?:p|ul|ol)>)(?:\\s*<br\\s*/?>)+"), "$1")
            .replace(Regex("^(?:\\s*<br\\s*/?>)+"), "")
        // Quotes are detected only after sanitising and look for `&gt;`, not a raw `>`. The
        // blockquotes they add are never passed through the sanitiser.
        return quotes(sanitize(s))
    }

    /**
     * A plain-text draft, rendered to HTML.
     */
    fun fromText(text: String): String = PlainTextHtml.fromText(text)

    /**
     * The text, HTML-escaped.
     */
    fun escape(text: String): String = HtmlEscape.escape(text, false)

    /**
     * Whether [href] has a safe scheme and contains no whitespace, `"` or `<`.
     */
    fun isSafeLink(href: String): Boolean =
        href.trim().lowercase().let { HtmlLinks.hasSafeScheme(it, false) && it.none { c -> c.isWhitespace() || c == '"' || c == '<' } }

    // --- tidiness ---

    /** An inline formatting pair with nothing but whitespace between its tags. */
    private val emptyInline =
        Regex("<(strong|em|u|a)(?: [^>]*)?>\\s*</\\1>")

    /** A block holding nothing but whitespace and line breaks. */
    private val emptyBlock =
        Regex("<(p|li|blockquote|ul|ol)>(?:\\s|<br>)*</\\1>")

    /** Whitespace and line breaks at the start or the end of a paragraph. */
    private val paragraphStart = Regex("<p>(?:\\s|<br>)+")
    private val paragraphEnd = Regex("(?:\\s|<br>)+</p>")

    private fun tidy(html: String): String {
        var s = html
        /* Each pass can uncover the next: `<p><strong></strong></p>` is first a paragraph with
           something in it, and goes only once the pair inside it has. */
        while (true) {
            val next = s
                .replace(emptyInline, "")
                .replace(paragraphStart, "<p>")
                .replace(paragraphEnd, "</p>")
                .replace(emptyBlock, "")
            // No replacement ever lengthens the string, so the loop stops. Trimming happens only
            // once, at the end.
            if (next == s) return s.trim()
            s = next
        }
    }

    // --- quotes ---

    /**
     * Within each paragraph, lines (split on `<br>`) that start with `&gt;` — optionally after
     * opening `<strong>`, `<em>` or `<u>` tags — are grouped into runs; each quoted run becomes
     * its own `<p>` inside a `<blockquote>` with the marker removed, each other run a plain `<p>`.
     */
    private val paragraph = Regex("<p>(.*?)</p>", RegexOption.DOT_MATCHES_ALL)

    /**
     * Group 1 keeps any opening `<strong>`, `<em>` or `<u>` tags, so replacing a match with it
     * removes only the `&gt;` and one following space. For example, `<em>&gt; hi` becomes
     * `<em>hi`.
     */
    private val quoteMark = Regex("^((?:<(?:strong|em|u)>)*)&gt;\\s?")

    private fun quotes(html: String): String = paragraph.replace(html) { m ->
        val lines = m.groupValues[1].split("<br>")
        // A paragraph without a quoted line is returned as it was and is not tidied again.
        if (lines.none { it.contains(quoteMark) }) return@replace m.value
        buildString {
            var i = 0
            while (i < lines.size) {
                val quoted = lines[i].contains(quoteMark)
                val run = buildList {
                    // Line `i` always matches `quoted`, so each run takes at least one line and
                    // the outer loop always advances.
                    while (i < lines.size && lines[i].contains(quoteMark) == quoted) {
                        add(if (quoted) lines[i].replace(quoteMark) { it.groupValues[1] } else lines[i])
                        i++
                    }
                }
                val p = "<p>${run.joinToString("<br>")}</p>"
                append(if (quoted) "<blockquote>$p</blockquote>" else p)
            }
        }.let(::tidy)
    }
}
