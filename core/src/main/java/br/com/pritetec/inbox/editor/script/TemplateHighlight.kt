/*
 * Builds highlight tokens for a template editor. The ranges from TemplateSource.codeRanges split
 * the source into code spans and the gaps between them. Gaps are scanned for tags, variables and
 * spintax, and each span gets delimiter tokens plus a lexical pass over its body. Every token
 * holds an inclusive index range into the whole source, and tokens are grouped by kind within each
 * piece rather than sorted.
 */
package br.com.pritetec.inbox.editor.script

import br.com.pritetec.inbox.editor.Spintax
import br.com.pritetec.inbox.editor.TemplateVariables

object TemplateHighlight {

    /** Tokens to paint over the raw source. */
    fun tokens(source: String): List<Token> {
        val ranges = TemplateSource.codeRanges(source)
        val out = ArrayList<Token>()
        var from = 0
        for (range in ranges) {
            outsideCode(source, from, range.first, out)
            insideCode(source, range, out)
            // Ranges are inclusive and expected in ascending order, so the next gap starts just
            // past this span.
            from = range.last + 1
        }
        outsideCode(source, from, source.length, out)
        return out
    }

    private val tag = Regex("<[^<>\\n]*>")
    private val js = Regex(
        "(//[^\\n]*|/\\*[\\s\\S]*?\\*/)" +
            "|('(?:\\\\.|[^'\\\\\\n])*'|\"(?:\\\\.|[^\"\\\\\\n])*\"|`(?:\\\\.|[^`\\\\])*`)" +
            "|\\b(\\d+(?:\\.\\d+)?)\\b" +
            "|\\b([A-Za-z_\$][\\w\$]*)\\b",
    )
    private val keywords = setOf(
        "var", "let", "const", "if", "else", "for", "while", "do", "return",
        "function", "true", "false", "null", "undefined", "new", "switch",
        "case", "break", "continue", "typeof", "in", "of", "try", "catch", "default",
    )
    private val builtins = setOf(
        "escreva", "escrevaHtml", "sorteie", "primeiroNome", "contato", "cliente",
        "usuario", "mensagem", "projeto", "agora", "hora", "minuto",
    )

    private fun outsideCode(source: String, from: Int, to: Int, out: MutableList<Token>) {
        // Adjacent spans, or a span at the very start, leave an empty gap that yields no tokens.
        if (from >= to) return
        val text = source.substring(from, to)
        tag.findAll(text).forEach { out.add(Token(it.range.shift(from), TokenKind.Tag)) }
        TemplateVariables.pattern.findAll(text)
            .forEach { out.add(Token(it.range.shift(from), TokenKind.Variable)) }
        Spintax.pattern.findAll(text)
            .forEach { out.add(Token(it.range.shift(from), TokenKind.Spintax)) }
    }

    private fun insideCode(source: String, range: IntRange, out: MutableList<Token>) {
        // A `{%` span counts as closed when its last two characters are `%}`, and any other span
        // when it ends in `}`.
        val closed = if (source.startsWith("{%", range.first)) {
            source.startsWith("%}", range.last - 1)
        } else {
            source.getOrNull(range.last) == '}'
        }

        out.add(Token(range.first until range.first + 2, TokenKind.Delimiter))
        // For example, "{% x %}" at 0..6 gives bodyEnd 5, a closing delimiter at 5..6 and the body
        // " x ". An unclosed span keeps everything after its opener as the body.
        val bodyEnd = if (!closed) range.last + 1 else if (source.startsWith("{%", range.first)) range.last - 1 else range.last
        if (closed) out.add(Token(bodyEnd..range.last, TokenKind.Delimiter))

        val body = source.substring(range.first + 2, bodyEnd)
        // Group 1 matches comments, group 2 string literals, group 3 numbers and group 4
        // identifiers. Identifiers that are in neither word set are skipped.
        js.findAll(body).forEach { match ->
            val kind = when {
                match.groups[1] != null -> TokenKind.Comment
                match.groups[2] != null -> TokenKind.Text
                match.groups[3] != null -> TokenKind.Number
                match.value in keywords -> TokenKind.Keyword
                match.value in builtins -> TokenKind.Builtin
                else -> null
            } ?: return@forEach
            // Matches are relative to the body, which starts two characters into the span.
            out.add(Token(match.range.shift(range.first + 2), kind))
        }
    }

    private fun IntRange.shift(by: Int) = (first + by)..(last + by)
}
