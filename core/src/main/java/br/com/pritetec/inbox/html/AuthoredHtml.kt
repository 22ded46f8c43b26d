package br.com.pritetec.inbox.html

/**
 * Re-emits authored HTML without scripting elements, event handlers, the app's own `data-wes-`
 * attributes and dangerous URL schemes. Remote image sources parked by the sanitizer can be
 * restored on request.
 */
class AuthoredHtml(
    private val html: String,
    private val restoreRemoteImages: Boolean,
) {
    private val reader = HtmlReader(html)
    private val out = StringBuilder(html.length)

    /** @return the sanitized fragment, trimmed. */
    fun run(): String {
        while (true) {
            when (val token = reader.next() ?: break) {
                is HtmlToken.Text -> out.append(html, token.from, token.to)
                // A lone '<' that starts no tag is escaped, so it cannot join with later text to
                // form markup.
                HtmlToken.LessThan -> out.append("&lt;")
                is HtmlToken.Tag -> tag(token.tag)
            }
        }
        // Trimming also drops whitespace left behind where leading or trailing elements were
        // removed.
        return out.toString().trim()
    }

    private fun tag(tag: HtmlTag) {
        if (tag.name in DROP_WITH_CONTENT) {
            // The element's content is consumed as raw text, so none of it reaches the output.
            if (!tag.closing && !tag.selfClosing) reader.rawText(tag.name)
            return
        }
        if (tag.name in DROP_TAG) return
        if (tag.closing) {
            // Closing tags are written by name alone, so any attributes on them never reach the
            // output.
            out.append("</").append(tag.name).append('>')
            return
        }
        out.append('<').append(tag.name)
        for ((name, value) in attributes(tag)) {
            out.append(' ').append(name)
            // A null value is a bare attribute such as `disabled`, written without `=`.
            if (value != null) out.append("=\"").append(HtmlEscape.escape(value, false)).append('"')
        }
        out.append(if (tag.selfClosing) " />" else ">")
        // A style element's body is copied raw up to its closing tag instead of being read as
        // ordinary text.
        if (tag.name == "style" && !tag.selfClosing) {
            out.append(reader.rawText("style")).append("</style>")
        }
    }

    /**
     * Attributes survive only when [isSafe] accepts them: no event handlers, no internal
     * `data-wes-` attributes, no dangerous URL scheme, no script in `style`.
     *
     * The source parked in [REMOTE_SRC] is put back as `src` when [restoreRemoteImages] is set,
     * the tag is `img`, the link is a web link and no `src` survived.
     */
    private fun attributes(tag: HtmlTag): List<Pair<String, String?>> {
        val kept = buildList {
            for ((name, raw) in tag.attrs) {
                if (!isSafe(name, raw?.let(HtmlEscape::decodeEntities))) continue
                // Names are checked raw; values are checked decoded, so an entity-encoded scheme
                // is caught like the bare one.
                add(name to raw?.let(HtmlEscape::decodeEntities))
            }
        }
        val remote = tag.attrs.firstOrNull { it.first == REMOTE_SRC }?.second
            ?.let(HtmlEscape::decodeEntities)
        // The parked source never appears in `kept`, because `isSafe` rejects every `data-wes-`
        // name, so this branch is the only way it returns.
        return if (restoreRemoteImages && tag.name == "img" && remote != null &&
            HtmlLinks.isWeb(remote) && kept.none { it.first == "src" }
        ) {
            // The restored `src` goes first, ahead of the attributes that were kept.
            listOf("src" to remote) + kept
        } else {
            kept
        }
    }

    private fun isSafe(name: String, value: String?): Boolean {
        // Event handlers and the app's own `data-wes-` attributes never pass.
        if (name.startsWith("on") || name.startsWith("data-wes-")) return false
        // Names are written unescaped, so names with quotes, `=`, `/` or spaces are dropped rather
        // than escaped.
        if (!name.all { it.isLetterOrDigit() || it in NAME_SYMBOLS }) return false
        if (value == null) return true
        // Whitespace and control characters are stripped before comparing.
        val v = value.filterNot { it.isWhitespace() || it.code < 0x20 }.lowercase()
        // Only a prefix counts, so `data:image/png` passes while `data:text/html` does not.
        if (DANGEROUS_SCHEMES.any(v::startsWith)) return false
        // Style values are searched anywhere, since a declaration list can hide the script after
        // other rules.
        if (name == "style" && STYLE_SCRIPT.any(v::contains)) return false
        return true
    }

    private companion object {
        const val REMOTE_SRC = "data-wes-remote-src"

        /** Characters allowed in attribute names besides letters and digits. */
        const val NAME_SYMBOLS = "-_:"

        /** The element and everything it contains are discarded. */
        val DROP_WITH_CONTENT = setOf(
            "script",
            "iframe",
            "frame",
            "frameset",
            "object",
            "applet",
            "noscript",
            "template",
            "title",
        )

        /** The element alone is discarded; its content is kept. */
        val DROP_TAG = setOf(
            "embed",
            "base",
            "meta",
            "link",
            "html",
            "head",
            "body",
        )

        val DANGEROUS_SCHEMES = listOf("javascript:", "vbscript:", "data:text/html")
        val STYLE_SCRIPT = listOf("expression(", "javascript:")
    }
}
