package br.com.pritetec.inbox.editor.script

import br.com.pritetec.inbox.html.HtmlEscape

/**
 * Traduz o armazenamento (texto limpo + tags) para a fonte de edição e de volta,
 * preservando seções `{= ... }` e blocos `{% ... %}` encontrados no texto.
 */
object TemplateSource {

    // Acrescenta uma quebra de linha após cada fim de bloco HTML (</p>, </div>, </li>,
    // </h1>..</h6>) ou <br> (inclusive autofechado). É aplicada só sobre os segmentos de
    // prosa, nunca dentro de `{= ... }` nem `{% ... %}`.
    // O lookahead `(?!\n)` é idempotente: em um trecho já processado a quebra seguinte
    // já existe, então nenhuma quebra é acrescentada de novo.
    private val paragraphEnd = Regex("""(?i)(</(p|div|li|h[1-6])>|<br\s*/?>)(?!\n)""")

    /** Texto exibido no editor. Partes `Expr`/`Block` viram `{= code }` / `{% code %}`. */
    fun toSource(html: String): String = runCatching { TemplateParts.parse(html) }
        .getOrElse { return html }
        .joinToString("") { part ->
            when (part) {
                is TemplatePart.Text -> part.html.replace(paragraphEnd, "$1\n")
                is TemplatePart.Expr -> "{= ${part.code} }"
                is TemplatePart.Block -> "{%\n${part.code}\n%}"
            }
        }

    /** Armazenamento a partir da fonte: só o conteúdo de `{= ... }` / `{% ... %}` é escapado. */
    fun toStorage(source: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < source.length) {
            // The earlier of the two openers wins; null when neither occurs from i on.
            val openBrace = listOf(source.indexOf("{=", i), source.indexOf("{%", i))
                .filter { it >= 0 }.minOrNull()
            val close = openBrace?.let { closing(source, it) }
            // An opener with no closing delimiter leaves the rest of the source unescaped and ends
            // the loop.
            if (openBrace == null || close == null) {
                out.append(source.substring(i)); break
            }
            out.append(source, i, openBrace)
            val open = source.substring(openBrace, openBrace + 2)
            val closeText = if (open == "{%") "%}" else "}"
            out.append(open)
                .append(HtmlEscape.escape(source.substring(openBrace + 2, close), false))
                .append(closeText)
            // Skips the closing delimiter: two characters for `%}`, one for `}`.
            i = close + closeText.length
        }
        return out.toString()
    }

    /** Intervalos dos segmentos de código presentes na fonte (aberturas `{=`/`{%`). */
    fun codeRanges(source: String): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var i = 0
        while (i < source.length) {
            val start = listOf(source.indexOf("{=", i), source.indexOf("{%", i))
                .filter { it >= 0 }.minOrNull() ?: break
            val close = closing(source, start)
            val end = when {
                // An unclosed segment runs to the end of the source.
                close == null -> source.length - 1
                else -> close + if (source.startsWith("{%", start)) 1 else 0
            }
            ranges += start..end
            i = end + 1
        }
        return ranges
    }

    /**
     * Índice do delimitador que fecha o código aberto em [start]. Com `{%` é o índice
     * do `%}`; nulo se não houver.
     */
    private fun closing(source: String, start: Int): Int? {
        if (source.startsWith("{%", start)) {
            // Searching from start + 2 keeps "{%}" from closing itself.
            val end = source.indexOf("%}", start + 2)
            return if (end >= 0) end else null
        }
        val scan = CodeScan()
        // A fresh CodeScan per segment, so no scan state carries over between segments.
        for (j in (start + 2) until source.length) if (scan.closes(source[j])) return j
        return null
    }
}
