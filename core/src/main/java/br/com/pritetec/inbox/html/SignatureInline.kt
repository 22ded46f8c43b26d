package br.com.pritetec.inbox.html

/**
 * O miolo do formatador de prosa: dentro de uma linha de texto converte **negrito**, *itálico*,
 * [texto](url) e variáveis `{…}` (+ autolinks), gerando o pedaço HTML (escapado) e o pedaço texto
 * lado a lado. Recursivo para o conteúdo dos destaques; um marcador que não fecha sai literal.
 *
 * Usado como `SignatureInline(vars).render(texto, allowLinks)`: `allowLinks=false` desliga links,
 * autolinks e links das variáveis (como no rótulo de um `[texto](url)`).
 */
internal class SignatureInline(private val vars: SignatureVariables) {

    /** Acumulador do miolo: o pedaço HTML (escapado, com as marcas) e o pedaço texto (puro), lado a lado. */
    private class Out {
        val html = StringBuilder()
        val text = StringBuilder()
    }

    /** Renderiza `s` → par (html, texto). `allowLinks` libera `[texto](url)` + autolinks. */
    fun render(s: String, allowLinks: Boolean): Pair<String, String> {
        val o = Out()
        var i = 0
        while (i < s.length) {
            val consumed = markup(s, i, allowLinks, o)
            if (consumed > 0) i += consumed
            else {
                o.html.append(HtmlEscape.escape(s[i].toString()))
                o.text.append(s[i])
                i++
            }
        }
        return o.html.toString() to o.text.toString()
    }

    /** O markup que começa em `i` (na ordem link → negrito → itálico → variável → autolink), ou 0 se não é markup. */
    private fun markup(s: String, i: Int, allowLinks: Boolean, o: Out): Int {
        // Order matters. The link is tried first at '['. Bold comes before italic so "**" is never
        // read as two italics. Autolinks come last so a variable or emphasis is not swallowed by a
        // URL.
        val rest = s.substring(i)
        link(rest, allowLinks, o)?.let { return it }
        bold(s, i, allowLinks, o)?.let { return it }
        italic(s, i, allowLinks, o)?.let { return it }
        variable(rest, allowLinks, o)?.let { return it }
        bareLink(s, i, allowLinks, o)?.let { return it }
        return 0
    }

    private fun link(rest: String, allowLinks: Boolean, o: Out): Int? {
        if (!allowLinks || rest[0] != '[') return null
        linkMd.find(rest) ?: return null
        val (label, url) = linkMd.find(rest)!!.destructured
        // The label is rendered without links, so anchors never nest, while bold and italic still
        // apply.
        val (h, t) = render(label, false)
        o.html.append("""<a href="${HtmlEscape.escape(url)}">$h</a>""")
        o.text.append(if (t.trim() == url || t.trim() == url.removePrefix("mailto:")) t else "$t ($url)")
        return linkMd.find(rest)!!.value.length
    }

    private fun bold(s: String, i: Int, allowLinks: Boolean, o: Out): Int? {
        if (!s.startsWith("**", i)) return null
        val end = s.indexOf("**", i + 2)
        // An unclosed "**", an empty "****", or "** x" is not bold.
        if (end <= i + 2 || s[i + 2].isWhitespace()) return null
        val (h, t) = render(s.substring(i + 2, end), allowLinks)
        o.html.append("<strong>$h</strong>")
        o.text.append(t)
        return end + 2 - i
    }

    private fun italic(s: String, i: Int, allowLinks: Boolean, o: Out): Int? {
        if (s[i] != '*' || s.startsWith("**", i)) return null
        // Procura o '*' de fechamento, pulando os que fazem parte de um "**".
        var end = s.indexOf('*', i + 1)
        // '*' characters that start a "**" are skipped. In "*a **b** c*" the closing '*' is the
        // last one.
        while (end > 0 && end + 1 < s.length && s[end + 1] == '*') end = s.indexOf('*', end + 2)
        // Spaces inside the markers keep the text literal, so "2 * 3 * 4" is left untouched.
        if (end <= i + 1 || s[i + 1].isWhitespace() || s[end - 1].isWhitespace()) return null
        val (h, t) = render(s.substring(i + 1, end), allowLinks)
        o.html.append("<em>$h</em>")
        o.text.append(t)
        return end + 1 - i
    }

    private fun variable(rest: String, allowLinks: Boolean, o: Out): Int? {
        if (rest[0] != '{') return null
        val m = SignatureFormat.variable.find(rest) ?: return null
        // The match must start at '{' and name a known key. Otherwise the brace is emitted as
        // plain text.
        if (m.range.first != 0 || !SignatureFormat.isKnown(m.groupValues[1])) return null
        val key = m.groupValues[1].lowercase()
        val value = vars.valueOf(key).orEmpty()
        val makeLink = allowLinks && value.isNotEmpty()
        when {
            makeLink && key == "site" -> o.html.append(anchor(siteUrl(value), value))
            // Only a value that fully matches an e-mail address becomes a mailto link; anything
            // else is escaped text.
            makeLink && (key == "email" || key == "e-mail") && bareEmail.matches(value) -> o.html.append(anchor("mailto:$value", value))
            else -> o.html.append(HtmlEscape.escape(value))
        }
        o.text.append(value)
        return m.value.length
    }

    private fun bareLink(s: String, i: Int, allowLinks: Boolean, o: Out): Int? {
        // No autolink starts inside a word, so "xwww.a.com" stays plain text.
        if (!allowLinks || (i > 0 && s[i - 1].isLetterOrDigit())) return null
        val rest = s.substring(i)
        val raw = (bareUrl.find(rest) ?: bareEmail.find(rest))?.value?.trimEnd(*TRAILING.toCharArray()) ?: return null
        if (raw.isEmpty() || !raw.contains('.') && !raw.startsWith("mailto:", ignoreCase = true)) return null
        o.html.append(anchor(bareHref(raw), raw))
        o.text.append(raw)
        return raw.length
    }

    private fun bareHref(raw: String): String = when {
        raw.startsWith("www.", ignoreCase = true) -> "https://$raw"
        !raw.contains("://") && !raw.startsWith("mailto:", ignoreCase = true) && raw.contains('@') -> "mailto:$raw"
        else -> raw
    }

    private fun anchor(href: String, label: String) = """<a href="${HtmlEscape.escape(href)}">${HtmlEscape.escape(label)}</a>"""

    private fun siteUrl(site: String): String = if (HtmlLinks.isWeb(site)) site else "https://$site"

    private companion object {
        val linkMd = Regex("^\\[([^\\]\\n]+)\\]\\(\\s*((?:https?://|mailto:)[^\\s()<>\"]+)\\s*\\)", RegexOption.IGNORE_CASE)
        val bareUrl = Regex("^(?:(?:https?://|mailto:)[^\\s<>\"*\\[\\]()]+|www\\.[^\\s<>\"*\\[\\]()]+)", RegexOption.IGNORE_CASE)
        val bareEmail = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
        const val TRAILING = ".,;:!?'\""
    }
}
