package br.com.pritetec.inbox.html

/**
 * Sanitize-and-rebuild: read every token and emit ONLY what the drop lists and the attribute
 * filter permit:
 *   - tags in [DisplayHtml.TAG_DROP] are dropped while their text flows;
 *   - raw-text elements are dropped with their content, dropped subtrees up to their balanced close;
 *   - `<style>` content is sanitised, and scoped when a scope id is given;
 *   - when balancing (a scope id is given), an END tag is emitted only for an element still on
 *     `open`, closing everything opened above it, and whatever stays open is closed at the end.
 */
internal class DisplaySanitizer(private val html: String, imagesAllowed: Boolean, private val scopeId: String?) {

    private val reader = HtmlReader(html)
    private val out = StringBuilder(html.length + 64)
    /**
     * Keeps the first-seen order and drops repeated URLs.
     */
    private val remote = LinkedHashSet<String>()
    private val attrs = AttributeFilter(imagesAllowed, scopeId, remote)

    // `open` mirrors the emitted elements not yet closed; only kept when balancing
    private val open = ArrayList<String>()
    private val balance = scopeId != null

    /**
     * Closes the last `key` and everything opened after it, innermost first. Example: open =
     * [body, p, b] and closeTo("p") emits `</b></p>`, leaving [body]. An unknown key emits
     * nothing, so a stray end tag disappears.
     */
    private fun closeTo(key: String) {
        val idx = open.lastIndexOf(key)
        if (idx < 0) return
        for (i in open.size - 1 downTo idx) out.append("</").append(if (open[i] == "body") "div" else open[i]).append('>')
        while (open.size > idx) open.removeAt(open.size - 1)
    }

    /**
     * Only tags with this name change skipDepth, so `<svg><svg></svg>` still needs one more
     * `</svg>`.
     */
    private var skipName: String? = null   // name of the subtree being dropped, nested by depth
    private var skipDepth = 0

    fun run(): DisplayHtml.Sanitized {
        while (true) {
            val t = reader.next() ?: break
            when (t) {
                is HtmlToken.Text -> if (skipName == null) EmojiText.append(out, html, t.from, t.to)
                // A `<` that did not start a tag is re-escaped so it cannot begin markup in the
                // output.
                HtmlToken.LessThan -> if (skipName == null) out.append("&lt;")
                is HtmlToken.Tag -> tag(t.tag)
            }
        }
        // close everything still open
        if (balance) while (open.isNotEmpty()) closeTo(open.last())
        return DisplayHtml.Sanitized(out.toString(), remote.toList())
    }

    private fun tag(tg: HtmlTag) {
        val skipping = skipName
        if (skipping != null) {
            // inside a dropped subtree: only tags of the same name change the depth
            if (tg.name == skipping) {
                // A self-closing tag with the same name does not add depth, because it never gets
                // a close of its own.
                if (tg.closing) { if (--skipDepth == 0) skipName = null }
                else if (!tg.selfClosing) skipDepth++
            }
            return
        }
        if (tg.closing) closeTag(tg.name) else openTag(tg)
    }

    private fun closeTag(name: String) {
        if (name == "body") {
            // `<body>` is emitted as a `div`, so it closes as one
            if (balance) closeTo("body") else out.append("</div>")
        } else if (name != "image" && DisplayHtml.isSafeName(name) && !isDropped(name)) {
            // When balancing, the end tag is emitted only if its element is still open.
            if (balance) closeTo(name) else out.append("</").append(name).append('>')
        }
    }

    /**
     * These open tags were never emitted, so their end tags are swallowed too.
     */
    private fun isDropped(name: String): Boolean =
        name in DisplayHtml.TAG_DROP || name in DisplayHtml.RAW_TEXT_DROP ||
            name in DisplayHtml.SUBTREE_DROP || name == "style" || name == "plaintext"

    private fun openTag(tg: HtmlTag) {
        val name = tg.name
        when {
            name == "plaintext" -> reader.skipToEnd() // forever-text: stop tokenising, emit nothing
            name == "style" -> {
                // The element's raw text is consumed here, so it never reaches the text branch of
                // [run].
                val css = reader.rawText(name)
                val scoped = CssSanitizer.sanitize(css, attrs.remoteImages)
                    .let { if (scopeId == null) it else CssScope.scope(it, scopeId) }
                // a `<` left in the CSS must not end the style element early: escape it
                out.append("<style>").append(scoped.replace("<", "\\3C ")).append("</style>")
            }
            name in DisplayHtml.RAW_TEXT_DROP -> reader.rawText(name)
            // A self-closing tag opens no subtree. Otherwise skipping would swallow the rest of
            // the document.
            name in DisplayHtml.SUBTREE_DROP -> { if (!tg.selfClosing) { skipName = name; skipDepth = 1 } }
            name in DisplayHtml.TAG_DROP -> { /* tag dropped; inner text flows */ }
            name == "body" ->
                // `<body>` becomes a `div`, kept on `open` as "body" so `</body>` closes it
                opened("body", put("div", tg.attrs, false))
            // Never pushed onto `open`, and `</image>` is ignored by closeTag.
            name == "image" -> put("img", tg.attrs, tg.selfClosing) // `image` renders as `img`
            else -> opened(name, put(name, tg.attrs, tg.selfClosing))
        }
    }

    /**
     * Returns false and writes nothing for an unsafe name, so [opened] does not track it.
     */
    private fun put(name: String, attrs: List<Pair<String, String?>>, selfClosing: Boolean): Boolean {
        if (!DisplayHtml.isSafeName(name)) return false
        out.append('<').append(name)
        for ((k, v) in this.attrs.filter(name, attrs)) {
            out.append(' ').append(k)
            // An attribute with a null value is written bare, with no `=`.
            if (v != null) out.append("=\"").append(HtmlEscape.escape(v)).append('"')
        }
        if (selfClosing) out.append(" /")
        out.append('>')
        return true
    }

    // void elements never enter `open`
    private fun opened(key: String, emitted: Boolean) {
        if (balance && emitted && key !in DisplayHtml.VOID_ELEMENTS) open.add(key)
    }

}
