/*
 * Converts plain text into escaped HTML. fromText splits the text into blocks at blank lines. A
 * block whose every line starts with ">" loses one quote level and is converted again inside a
 * blockquote; any other block becomes a paragraph with lines joined by br. Each of those lines
 * goes through linkify, which turns URLs and email addresses into links and escapes the text
 * between them.
 */
package br.com.pritetec.inbox.html

/** Texto puro → HTML. Links viram <a>; parágrafos viram <p>, quebras
 *  simples viram <br> e blocos citados com ">" viram <blockquote>. Tudo escapado. */
object PlainTextHtml {

	private val urlRegex = Regex("""(https?://[^\s<>"]+|www\.[^\s<>"]+)""", RegexOption.IGNORE_CASE)
	private val emailRegex = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
	private const val TRAILING = ".,;:!?)]}'\""

	private fun escape(text: String) = HtmlEscape.escape(text, false)

	fun linkify(text: String): String {
		val out = StringBuilder()
		var last = 0
		val urls = urlRegex.findAll(text).map { it.range }.toList()
		val emails = emailRegex.findAll(text).map { it.range }
			.filter { e -> urls.none { overlaps(it, e) } }
		val ranges = (urls + emails).sortedBy { it.first }
		for (r in ranges) {
			var raw = text.substring(r)
			var end = r.last + 1
			while (raw.isNotEmpty() && TRAILING.contains(raw.last())) {
				raw = raw.dropLast(1); end--
			}
			// A match made only of punctuation is skipped and stays in the next plain-text gap.
			if (raw.isEmpty()) continue
			out.append(escape(text.substring(last, r.first)))
			val href = when {
				raw.contains('@') && !raw.contains("://") -> "mailto:$raw"
				raw.startsWith("www.", ignoreCase = true) -> "https://$raw"
				else -> raw
			}
			out.append("<a href=\"").append(escape(href)).append("\">")
				.append(escape(raw)).append("</a>")
			last = end
		}
		out.append(escape(text.substring(last)))
		return out.toString()
	}

	fun fromText(text: String): String {
		val normalized = text.replace("\r\n", "\n").replace('\r', '\n').trimEnd()
		if (normalized.isBlank()) return ""
		// A line holding only spaces or tabs also separates blocks.
		val blocks = normalized.split(Regex("\n[ \t]*\n+")).filter { it.isNotBlank() }
		return blocks.joinToString("") { block ->
			val lines = block.trim('\n').lines()
			// Text ">> a" strips one level here, and the recursion then makes a nested blockquote.
			if (lines.all { it.startsWith(">") }) {
				val inner = lines.joinToString("\n") { it.removePrefix(">").removePrefix(" ") }
				"<blockquote>" + fromText(inner) + "</blockquote>"
			} else {
				"<p>" + lines.joinToString("<br>") { linkify(it) } + "</p>"
			}
		}
	}

	private fun overlaps(a: IntRange, o: IntRange) = a.first <= o.last && o.first <= a.last
}
