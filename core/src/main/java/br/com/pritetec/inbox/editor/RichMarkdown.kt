package br.com.pritetec.inbox.editor

import androidx.compose.ui.text.TextRange

import br.com.pritetec.inbox.html.SendHtml

import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * Ponte entre markdown e o editor rico: evita que linhas começadas por `>` virem citação ao
 * carregar o markdown e converte o markdown no HTML de envio.
 */
object RichMarkdown {

    // Caractere de largura zero posto antes das linhas que começam com `>`, para o parser não
    // as tomar como citação; é retirado do editor logo depois.
    const val QUOTE_GUARD = '\u200B'

    // Texto simples a partir do markdown: tira as tags <u>, normaliza as quebras de linha e
    // apara o fim.
    fun markdownToText(markdown: String): String =
        markdown.replace(Regex("</?u>"), "")
            .replace("\r\n", "\n")
            .trimEnd()

    // Põe a guarda no início de cada linha que começa com `>`.
    fun escapeQuoteLines(markdown: String): String =
        markdown.lines().joinToString("\n") { if (it.startsWith(">")) "${QUOTE_GUARD}$it" else it }

    // Porta única para o editor receber markdown: guarda as linhas com `>` e depois tira as guardas.
    fun setMarkdown(state: RichTextState, markdown: String) {
        // The guard must go in before parsing and come out right after, so lines starting with ">"
        // stay literal.
        state.setMarkdown(escapeQuoteLines(markdown))
        removeGuards(state)
    }

    // O mesmo, para um trecho inserido após a seleção.
    fun insertMarkdown(state: RichTextState, markdown: String) {
        state.insertMarkdownAfterSelection(escapeQuoteLines(markdown))
        removeGuards(state)
    }

    // Remove todas as guardas do texto do editor, da última para a primeira.
    private fun removeGuards(state: RichTextState) {
        while (true) {
            // Removes every U+200B in the editor, including any that were there before the call.
            // Going from the end leaves earlier positions unchanged.
            val at = state.annotatedString.text.lastIndexOf(QUOTE_GUARD)
            if (at < 0) break
            state.removeTextRange(TextRange(at, at + 1))
        }
    }

    // HTML de envio: carrega o markdown num editor novo e converte o HTML dele.
    fun toHtml(markdown: String): String = SendHtml.fromEditor(RichTextState().also { state -> setMarkdown(state, markdown) }.toHtml())
}
