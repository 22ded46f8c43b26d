package br.com.pritetec.inbox.ui

/**
 * Troca os caracteres astrais (emoji) do HTML por caixas de tamanho fixo com a
 * entidade `&#x…;` e insere no documento o CSS dessas caixas.
 *
 * Atenção: dentro de `<script>`/`<style>` o conteúdo é texto literal para o navegador
 * (não interpreta `&#x…;`), então lá os astrais viram escapes: `\uD83D\uDE00` em
 * script e o *CSS escape* `\1F600 ` em style.
 */
object WebViewText {
    fun escapeAstral(html: String): String {
        // With no surrogates, the input comes back unchanged and the CSS is not inserted.
        if (html.none { it.isSurrogate() }) return html
        val out = StringBuilder(html.length + 256)
        var regionStart = 0
        for (m in BLOCK.findAll(html)) {
            // The opening tag is copied through escape() as part of the preceding region. Only the
            // body gets escapeBlock().
            val body = m.groups[2]!!.range
            escape(out, html, regionStart, body.first) // fora dos blocos
            escapeBlock(out, html, body.first, body.last + 1, m.groupValues[1].equals("script", true))
            regionStart = body.last + 1                  // a tag de fechamento segue com o trecho seguinte
        }
        escape(out, html, regionStart, html.length)
        val head = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE).find(out)
        // The CSS goes right after the first `<head>` tag, or at the very start if there is none.
        if (head != null) out.insert(head.range.last + 1, CSS) else out.insert(0, CSS)
        return out.toString()
    }

    private val BLOCK = Regex("<(script|style)\\b[^>]*>(.*?)</\\1\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /**
     * Escapa os astrais de um trecho *fora* de `<script>`/`<style>`: dentro de uma tag
     * (atributos) viram a entidade `&#x…;`, no texto viram caixas.
     *
     * Aspas só contam quando abertas *dentro de uma tag*; aspa solta em texto livre é
     * ignorada.
     */
    private fun escape(out: StringBuilder, s: String, from: Int, to: Int) {
        var i = from
        var inTag = false
        var quote = '\u0000'
        while (i < to) {
            val c = s[i]
            if (inTag) {
                when {
                    quote != '\u0000' -> if (c == quote) quote = '\u0000'
                    c == '"' || c == '\'' -> quote = c
                    c == '>' -> inTag = false
                }
            } else if (c == '<' && i + 1 < to && (s[i + 1].isLetter() || s[i + 1] == '/' || s[i + 1] == '!')) {
                inTag = true
            }
            // Unpaired surrogates are copied as single chars.
            if (c.isHighSurrogate() && i + 1 < to && s[i + 1].isLowSurrogate()) {
                val cp = Character.toCodePoint(c, s[i + 1])
                if (inTag) {
                    // U+1F600 becomes "&#x1f600;", since toString(16) gives lowercase hex.
                    out.append("&#x").append(cp.toString(16)).append(';')
                    i += 2
                } else {
                    i = appendEmoji(out, s, cp, i + 2, to)
                }
            } else {
                out.append(c); i++
            }
        }
    }

    /**
     * Escreve a caixa do emoji (um skin tone isolado não ganha caixa) e pula os VS16,
     * skin tones e ZWJ seguidos de outro astral que vêm logo depois. Devolve o índice
     * do próximo caractere a tratar.
     */
    private fun appendEmoji(out: StringBuilder, s: String, cp: Int, from: Int, to: Int): Int {
        // A skin tone with no preceding emoji is dropped entirely.
        if (cp !in SKIN_TONES) out.append(span(cp))
        var i = from
        while (i < to) {
            val c = s[i]
            when {
                c.code == VARIATION_SELECTOR -> i++
                c.isHighSurrogate() && i + 1 < to && Character.toCodePoint(c, s[i + 1]) in SKIN_TONES -> i += 2
                // The ZWJ itself is dropped. The astral after it is left for the caller, which
                // gives it its own box.
                c.code == ZERO_WIDTH_JOINER && i + 2 < to && s[i + 1].isHighSurrogate() -> i++
                else -> return i
            }
        }
        return i
    }

    private fun span(cp: Int) =
        "<span class=\"wes-emoji-box\">&#x${cp.toString(16)};</span>"

    private const val ZERO_WIDTH_JOINER = 0x200D
    private const val VARIATION_SELECTOR = 0xFE0F
    private val SKIN_TONES = 0x1F3FB..0x1F3FF

    const val CSS =
        "<style>.wes-emoji-box{display:inline-block;overflow:hidden;width:1.3em;height:1.3em;" +
            "line-height:1.3em;vertical-align:-0.3em;white-space:nowrap;text-align:left;" +
            "text-indent:0;letter-spacing:0;font-family:\"Segoe UI Emoji\",\"Segoe UI Symbol\",sans-serif;" +
            "font-weight:normal;font-style:normal}</style>"

    private fun escapeBlock(out: StringBuilder, s: String, from: Int, to: Int, script: Boolean) {
        var i = from
        while (i < to) {
            val c = s[i]
            if (c.isHighSurrogate() && i + 1 < to && s[i + 1].isLowSurrogate()) {
                val cp = Character.toCodePoint(c, s[i + 1])
                if (script) {
                    out.append("\\u").append(c.code.toString(16)).append("\\u").append(s[i + 1].code.toString(16))
                } else {
                    // The trailing space ends the CSS escape, so a hex digit that follows is not
                    // absorbed into it. For example, U+1F600 becomes "\1f600 ".
                    out.append('\\').append(cp.toString(16)).append(' ')
                }
                i += 2
            } else {
                out.append(c); i++
            }
        }
    }

}
