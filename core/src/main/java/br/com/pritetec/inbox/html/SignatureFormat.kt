package br.com.pritetec.inbox.html

/**
 * Orquestra a assinatura: decide entre texto com formatação e o modo HTML completo, expande as variáveis e
 * gera o cartão HTML + o texto simples. Uma linha com `{variavel}` conhecida sem valor some junto com o seu rótulo.
 * Sintaxe de texto: **negrito**, *itálico*, [texto](url), {variavel}; parágrafos (linha em branco), quebras e
 * linha só com --- ; autolinks em www., https:// e e-mail. Se o conteúdo tem tag real de HTML
 * (p, br, div, b, a, table, font, style...) vira assinatura HTML completa ([SignatureHtml]).
 */
object SignatureFormat {

    /** Variável no texto: `{nome}` (só é expandida se o nome for uma das conhecidas, senão o texto fica como está). */
    internal val variable = Regex("\\{([\\p{L}0-9_-]+)\\}")
    /**
     * A line holding only three or more dashes, with optional surrounding spaces. For example, "
     * -----  " matches, but "--" and "--- x" do not.
     */
    private val hrLine = Regex("^\\s*-{3,}\\s*$")

    /** Texto de ajuda da sintaxe. */
    const val HELP = "**negrito** · *itálico* · [texto](https://site.com.br) vira link · linha só com --- vira traço · www. e https:// viram link · ou HTML completo (tabela, estilo, imagem)"

    /** Tag real de HTML (abertura ou fechamento de uma tag conhecida) que ativa o modo HTML completo. */
    private val htmlTag = Regex(
        "(?i)</?(p|br|div|b|strong|i|em|u|a|hr|span|font|table|tbody|tr|td|th|ul|ol|li|img|style|h[1-6]|center|blockquote|html|body)(?=[\\s/>])[^>]*>",
    )


    /**
     * Monta o cartão HTML + texto simples. Com tags HTML delega para [SignatureHtml]; senão prepara as linhas
     * (descartando as que ficaram sem valor) e aplica a formatação linha a linha.
     */
    fun render(template: String?, vars: SignatureVariables): RenderedSignature {
        var text = template ?: return RenderedSignature("", "")
        if (text.isBlank()) return RenderedSignature("", "")
        // HTML completo (com tags reais) → modo HTML completo.
        if (looksLikeHtml(text)) return SignatureHtml.render(text, vars)
        val lines = prepareLines(text, vars)
        // Every line can be dropped, for example when each one held only missing variables. The
        // result is then empty, like a blank template.
        if (lines.isEmpty()) return RenderedSignature("", "")
        val html = StringBuilder()
        val plain = ArrayList<String>()
        val paragraph = ArrayList<String>() // html acumulado do parágrafo atual (joined por <br>)

        for (raw in lines) {
            if (raw.isBlank()) {
                // Linha em branco = fim de parágrafo; o texto simples mantém a linha vazia.
                flush(paragraph, html)
                plain.add("")
                continue
            }
            if (hrLine.matches(raw)) {
                flush(paragraph, html)
                html.append("<hr>")
                plain.add("---")
                continue
            }
            // A new inline renderer per line; leading spaces are trimmed so they never reach the
            // HTML.
            val rendered = SignatureInline(vars).render(raw.trim(), allowLinks = true)
            paragraph.add(rendered.first)
            plain.add(rendered.second.trimEnd())
        }
        flush(paragraph, html)
        // The plain text keeps blank lines inside but loses leading and trailing ones.
        return RenderedSignature(html.toString(), plain.joinToString("\n").trim('\n'))
    }

    /**
     * Divide o modelo em linhas, descarta as linhas cujas variáveis caíram sem valor (ex.: “Celular: {mobile}”
     * some inteira), colapsa linhas em branco repetidas e remove as em branco do início e do fim.
     */
    private fun prepareLines(template: String, vars: SignatureVariables): List<String> {
        // "\r\n" is replaced before a lone '\r', so a Windows line break becomes one break rather
        // than two.
        val raw = template.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val kept = raw.filterNot { emptiedByVariables(it, vars) }
        val out = ArrayList<String>()
        for (line in kept) {
            // A blank line is skipped when it would be first or would follow another blank. Runs
            // of blank lines therefore collapse to one, and none survive at the start.
            if (line.isBlank() && (out.isEmpty() || out.last().isBlank())) continue
            out.add(line.trimEnd())
        }
        while (out.isNotEmpty() && out.last().isBlank()) out.removeAt(out.size - 1)
        return out
    }

    /** A linha tinha alguma variável conhecida sem valor e, expandidas as variáveis, não sobra letra nem dígito? */
    private fun emptiedByVariables(line: String, vars: SignatureVariables): Boolean {
        // Only a line with a known variable whose value is missing can be dropped. Blank lines and
        // lines with just unknown `{x}` always stay, because unknown placeholders keep their
        // letters.
        if (!variable.findAll(line).any { isKnown(it.groupValues[1]) && vars.valueOf(it.groupValues[1]) == null }) return false
        val withoutVars = variable.replace(line) { if (isKnown(it.groupValues[1])) vars.valueOf(it.groupValues[1]).orEmpty() else it.value }
        // The line is dropped only if nothing but punctuation or spaces remains after expansion.
        // Any literal letter or digit keeps it.
        return withoutVars.none { it.isLetterOrDigit() }
    }

    /**
     * Case-insensitive, so `{Site}` and `{site}` are the same key.
     */
    internal fun isKnown(key: String) = key.lowercase() in SignatureVariables.KEYS

    /** O conteúdo tem tags reais de HTML conhecidas? Então vale o modo HTML completo. */
    fun looksLikeHtml(s: String): Boolean = s.contains(htmlTag)

    /** O que o editor deve exibir: o texto salvo como está. */
    fun editableSource(stored: String?): String = stored ?: ""

    private fun flush(paragraph: MutableList<String>, html: StringBuilder) {
        // Without this guard, a blank line followed by `---` would emit an empty `<p></p>`.
        if (paragraph.isEmpty()) return
        html.append("<p>").append(paragraph.joinToString("<br>")).append("</p>")
        paragraph.clear()
    }
}
