package br.com.pritetec.inbox.html

/**
 * Scanner HTML simples: percorre o texto em ordem e emite um [HtmlToken] por
 * tag ou trecho de texto, pulando comentarios, declaracoes e instrucoes de
 * processamento. Nao toma nenhuma decisao semantica - isso fica com quem
 * consome os tokens.
 */
class HtmlReader(private val html: String) {
    private val n = html.length
    private var pos = 0

    /**
     * Text tokens carry offsets, a stray '<' yields LessThan, and null means end of input or an
     * unterminated tag.
     */
    fun next(): HtmlToken? {
        while (pos < n) {
            val lt = html.indexOf('<', pos)
            if (lt < 0 || lt > pos) {
                val end = if (lt < 0) n else lt
                val text = HtmlToken.Text(pos, end)
                pos = end
                return text
            }
            val skipped = skipMarkup(lt)
            if (skipped != null) {
                pos = skipped
                continue
            }
            return readTag(lt)
        }
        return null
    }

    /**
     * Le o conteudo bruto do elemento recem-aberto ate o primeiro fechamento
     * de [name] e pula a tag de fechamento por completo.
     */
    fun rawText(name: String): String {
        // The lookahead keeps "</scriptx>" from closing "script"; without a match the rest of the
        // HTML is returned.
        val close = Regex("</$name(?=[\\s/>])[^>]*>", RegexOption.IGNORE_CASE).find(html, pos)
        if (close == null) {
            val s = html.substring(pos)
            pos = n
            return s
        }
        val s = html.substring(pos, close.range.first)
        pos = close.range.last + 1
        return s
    }

    /** Descarta o restante do HTML. */
    fun skipToEnd() { pos = n }

    private fun skipMarkup(lt: Int): Int? {
        // An unterminated comment consumes the rest of the input.
        if (html.startsWith("<!--", lt)) {
            val end = html.indexOf("-->", lt + 4)
            return if (end < 0) n else end + 3
        }
        // "<!" and "<?" end at the first '>', even inside quotes.
        if (lt + 1 < n && (html[lt + 1] == '!' || html[lt + 1] == '?')) {
            val end = html.indexOf('>', lt)
            return if (end < 0) n else end + 1
        }
        return null
    }

    private fun readTag(lt: Int): HtmlToken? {
        val closing = lt + 1 < n && html[lt + 1] == '/'
        var i = lt + if (closing) 2 else 1
        if (i >= n || !html[i].isLetter()) {
            // Only the '<' is passed, so what follows is read again as text.
            pos = lt + 1
            return HtmlToken.LessThan
        }
        val nameStart = i
        while (i < n && !isNameEnd(html[i])) i++
        val name = html.substring(nameStart, i).lowercase()
        val attrs = mutableListOf<Pair<String, String?>>()
        val selfClosing = readAttributes(i, attrs)
        if (selfClosing != null) {
            return HtmlToken.Tag(HtmlTag(name, closing, attrs, selfClosing))
        }
        // Tag nao terminada: o resto do HTML e descartado
        pos = n
        return null
    }

    /** Le os atributos ate o '>' e devolve se a tag termina em '/'; null se a tag nao fecha. */
    private fun readAttributes(start: Int, attrs: MutableList<Pair<String, String?>>): Boolean? {
        var i = start
        var selfClosing = false
        while (i < n) {
            val c = html[i]
            if (c == '>') {
                pos = i + 1
                return selfClosing
            }
            if (c.isWhitespace()) {
                i++
                continue
            }
            // A later attribute resets this, so only a '/' directly before '>' marks the tag
            // self-closing.
            if (c == '/') {
                selfClosing = true
                i++
                continue
            }
            selfClosing = false
            i = readAttribute(i, attrs) ?: return null
        }
        return null
    }

    private fun readAttribute(start: Int, attrs: MutableList<Pair<String, String?>>): Int? {
        // The first character is always consumed, which guarantees progress even when it is '='.
        var i = start + 1
        while (i < n && !isNameEnd(html[i]) && html[i] != '=') i++
        val name = html.substring(start, i).lowercase()
        i = skipSpaces(i)
        if (i < n && html[i] == '=') {
            i = skipSpaces(i + 1)
            if (i < n && (html[i] == '"' || html[i] == '\'')) {
                val end = html.indexOf(html[i], i + 1)
                // With an unclosed quote the caller gets null and the remaining HTML is discarded.
                if (end < 0) return null
                attrs.add(name to html.substring(i + 1, end))
                return end + 1
            }
            val valueStart = i
            // Unquoted values end at whitespace or '>', so "href=x/>" gives "x/" and the tag is
            // not self-closing.
            while (i < n && !html[i].isWhitespace() && html[i] != '>') i++
            attrs.add(name to html.substring(valueStart, i))
            return i
        }
        // A bare attribute gets a null value, distinct from an empty quoted value.
        attrs.add(name to null)
        return i
    }

    private fun skipSpaces(from: Int): Int {
        var i = from
        while (i < n && html[i].isWhitespace()) i++
        return i
    }

    private fun isNameEnd(c: Char) = c.isWhitespace() || c == '/' || c == '>'
}
