package br.com.pritetec.inbox.html

import java.util.Locale

/**
 * The single-pass core of [SendHtml]. Walks the tokenizer's events and writes one tiny-HTML string, keeping a
 * stack of the open source elements together with the tags each one emitted, so the emitted tags nest and
 * close correctly no matter how malformed the input was. Links are re-emitted as a fixed `<a href="escaped">`
 * (the input attributes never carry over), and implicit paragraphs are opened whenever text appears outside
 * a text block.
 */
internal class SendSanitizer(html: String) {

  private class Open(val source: String, val emitted: List<String>)

  private val source: String = prepare(html)
  private val out = StringBuilder()
  private val stack = mutableListOf<Open>()

  fun run(): String {
    HtmlTokenizer.walk(source, HtmlTokenizer.TagSyntax.QUOTED, ::text) { tag ->
      // Namespace prefixes (`o:p`, `w:sdt`) are ignored.
      val name = tag.name.substringAfter(':')
      if (tag.closing) close(name) else open(name, tag.attrs)
    }
    /**
     * Closes whatever is still open, so every emitted tag is balanced.
     */
    popTo(0)
    return out.toString()
  }

  private fun text(raw: String) {
    val t = raw.replace(whitespace, " ")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace(looseAmp, "&amp;")
    // Whitespace between blocks is dropped so it never opens an empty implicit paragraph.
    if (t.isBlank() && !inTextBlock()) return
    ensureParagraph()
    out.append(t)
  }

  /** Closes the nearest open frame with this source name. A frame that emitted nothing is simply dropped,
   *  leaving whatever nested inside it open. */
  private fun close(name: String) {
    val i = stack.indexOfLast { it.source == name }
    // An empty frame is removed without popping, so frames opened inside it stay open and nothing
    // is closed twice.
    if (i >= 0 && stack[i].emitted.isEmpty()) {
      stack.removeAt(i)
    } else if (i >= 0) {
      popTo(i)
    }
  }

  private fun open(name: String, attrs: String) {
    when {
      name == "br" -> out.append("<br>")
      name in VOID_TAGS -> {}
      name in BLOCK_TAGS -> {
        closeParagraph()
        push(name, listOf("p"))
      }
      name == "ul" || name == "ol" || name == "blockquote" -> {
        closeParagraph()
        push(name, listOf(name))
      }
      name == "li" -> openListItem()
      name in INLINE_TAGS -> push(name, listOf(INLINE_TAGS.getValue(name)))
      name == "a" -> openLink(attrs)
      else -> {
        // Unknown elements keep only the formatting their inline style implies.
        val tags = styleTags(HtmlTokenizer.attribute(attrs, STYLE) ?: "")
        // Unknown wrappers with no formatting open no paragraph.
        if (tags.isNotEmpty()) ensureParagraph()
        push(name, tags)
      }
    }
  }

  /** A new `li` closes a previous one that is still open inside the same list. */
  private fun openListItem() {
    closeParagraph()
    val prevLi = stack.indexOfLast { it.source == "li" }
    val list = stack.indexOfLast { it.source == "ul" || it.source == "ol" }
    // Only a `li` above the innermost open list counts as a sibling; a `li` below it belongs to an
    // outer list and stays open. With no list open, both indexes are -1 and nothing is popped.
    if (prevLi > list) popTo(prevLi)
    push("li", listOf("li"))
  }

  private fun openLink(attrs: String) {
    val href = HtmlTokenizer.attribute(attrs, HREF)?.let { HtmlEscape.decodeEntities(it).trim() }
    if (href != null && SendHtml.isSafeLink(href)) {
      ensureParagraph()
      out.append("<a href=\"").append(HtmlEscape.escape(href, false)).append("\">")
      stack.add(Open("a", listOf("a")))
    } else {
      // A rejected link still gets a frame, so its `</a>` matches this frame and cannot close an
      // outer, accepted link.
      stack.add(Open("a", emptyList()))
    }
  }

  private fun push(source: String, tags: List<String>) {
    for (t in tags) out.append('<').append(t).append('>')
    stack.add(Open(source, tags))
  }

  /** Pops every frame from [index] up, closing their emitted tags in reverse order. */
  private fun popTo(index: Int) {
    while (stack.size > index) {
      for (t in stack.removeAt(stack.size - 1).emitted.asReversed()) {
        out.append("</").append(t).append('>')
      }
    }
  }

  private fun inTextBlock(): Boolean =
    stack.any { o -> o.emitted.any { it == "p" || it == "li" || it == "blockquote" } }

  private fun ensureParagraph() {
    if (!inTextBlock()) push("#implicit", listOf("p"))
  }

  /** Closes the innermost open paragraph, unless a list item, quote or list lies between it and the top. */
  private fun closeParagraph() {
    val paragraph = stack.indexOfLast { "p" in it.emitted }
    val boundary = stack.indexOfLast { o ->
      o.emitted.any { it == "li" || it == "blockquote" || it == "ul" || it == "ol" }
    }
    // Everything above the paragraph is popped with it. A paragraph opened outside a list item or
    // quote is not closed from inside one.
    if (paragraph >= 0 && paragraph > boundary) popTo(paragraph)
  }

  private companion object {
    val HREF = HtmlTokenizer.attributePattern("href")
    val STYLE = HtmlTokenizer.attributePattern("style", false)

    val whitespace = Regex("[\\s\u00a0]+")

    /** An `&` that does not start a named or numeric entity. */
    val looseAmp = Regex("&(?![a-zA-Z]+;|#[0-9]+;|#x[0-9a-fA-F]+;)")

    /** Elements deleted together with their content. */
    val dropWithContent = Regex(
      "(?is)<(script|style|head|title|xml|template|noscript|iframe|object|svg|math|select|textarea)\\b[^>]*>.*?</\\1\\s*>",
    )

    /** Comments, CDATA sections, declarations and processing instructions are removed before tokenizing. */
    val comments = Regex("(?s)<!--.*?-->|<!\\[CDATA\\[.*?]]>|<![^>]*>|<\\?[^>]*>")

    val INLINE_TAGS = mapOf(
      "b" to "strong",
      "strong" to "strong",
      "i" to "em",
      "em" to "em",
      "u" to "u",
    )

    val VOID_TAGS = setOf(
      "img", "br", "hr", "meta", "link", "input", "col", "area", "base", "wbr", "source", "param", "embed", "track",
    )

    val BLOCK_TAGS = setOf(
      "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "table", "tr", "section", "article", "header", "footer",
      "pre", "address", "dl", "dt", "dd", "figure", "main", "nav", "aside",
    )

    /** Normalizes line breaks, strips comments and repeatedly drops content elements until nothing changes. */
    fun prepare(html: String): String {
      var src = html
        .replace("\r\n", "\n").replace('\r', '\n')
        .replace(comments, "")
      // Repeats because deleting one element can join the text around it into a new match, e.g.
      // `<scr<script>x</script>ipt>y</script>` needs two passes.
      while (true) {
        val next = src.replace(dropWithContent, "")
        if (next == src) return src
        src = next
      }
    }

    /** Formatting tags implied by an inline `style` attribute. */
    fun styleTags(style: String): List<String> {
      // Spaces are removed so "font-weight: bold" matches the patterns below.
      val s = style.lowercase(Locale.ROOT).replace(" ", "")
      val tags = mutableListOf<String>()
      val weight = Regex("font-weight:([a-z0-9]+)").find(s)?.groupValues?.get(1)
      // "700" gives 700 >= 600, so strong; "normal" or a missing weight counts as 0.
      if (weight == "bold" || weight == "bolder" || (weight?.toIntOrNull() ?: 0) >= 600) {
        tags.add("strong")
      }
      if (Regex("font-style:(italic|oblique)").containsMatchIn(s)) tags.add("em")
      if (Regex("text-decoration(-line)?:[a-z-]*underline").containsMatchIn(s)) tags.add("u")
      return tags
    }
  }
}
