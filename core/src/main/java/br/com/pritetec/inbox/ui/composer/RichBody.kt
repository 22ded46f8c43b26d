package br.com.pritetec.inbox.ui.composer

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import br.com.pritetec.inbox.editor.OutgoingMail
import br.com.pritetec.inbox.editor.RichMarkdown
import br.com.pritetec.inbox.html.SendHtml
import br.com.pritetec.inbox.ui.PlatformActions

import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * O corpo do composer como rich-text WYSIWYG ([RichTextState]).
 * Substituir tudo ([load]) e inserir ([insertText]/[insertHtml]) chegam aqui; o corpo saído
 * ([userBody]) vem dele. Além do [FormatTarget], expõe seleção/HTML/markdown.
 */
class RichBody(
    private val platform: PlatformActions,
    private val onChanged: () -> Unit,
) : FormatTarget {

    val rich = RichTextState()

    /** Plain text atual. */
    val text: String get() = rich.toText()

    /** Carrega o [body] como Markdown ou texto puro; corpo em branco é ignorado. */
    fun load(body: String, isMarkdown: Boolean) {
        // A blank body returns before touching the state, so whatever the editor already holds
        // stays in place.
        if (body.isBlank()) return
        if (isMarkdown) RichMarkdown.setMarkdown(rich, body) else rich.setText(body)
    }

    /**
     * O corpo saído: HTML + plain-text alternativo, gerados do estado rich (HTML via
     * SendHtml.fromEditor; plain via markdown→markdownToText).
     */
    fun userBody(): OutgoingMail.Body = if (rich.annotatedString.text.isBlank()) {
        // Only the visible text decides. Leftover empty paragraphs or styles with no characters
        // still send an empty HTML part and an empty plain-text part.
        OutgoingMail.Body("", "")
    } else {
        OutgoingMail.Body(SendHtml.fromEditor(rich.toHtml()), RichMarkdown.markdownToText(rich.toMarkdown()))
    }

    /** Botões/atalhos da barra aplicam formatação inline (plumbing do [FormatTarget]); cada um
     *  avisa [onChanged]. */
    override val supports: Set<FormatCommand> = FormatCommand.entries.toSet() - ALIGNMENT

    /**
     * A collapsed selection (caret only) counts as no selection.
     */
    override val hasSelection: Boolean get() = !rich.selection.collapsed

    override fun format(command: FormatCommand) {
        // Comandos não suportados são no-ops silenciosos: sem tocar no estado.
        val applied = when (command) {
            FormatCommand.Bold -> { rich.toggleSpanStyle(SpanStyle(fontWeight = FontWeight.Bold)); true }
            FormatCommand.Italic -> { rich.toggleSpanStyle(SpanStyle(fontStyle = FontStyle.Italic)); true }
            FormatCommand.Underline -> { rich.toggleSpanStyle(SpanStyle(textDecoration = TextDecoration.Underline)); true }
            FormatCommand.Bullets -> { rich.toggleUnorderedList(); true }
            FormatCommand.Numbers -> { rich.toggleOrderedList(); true }
            FormatCommand.Quote -> { toggleQuoteLine(); true }
            FormatCommand.ClearFormatting -> { clearFormatting(); true }
            else -> false
        }
        // Unsupported commands, such as the alignment entries, reach here with applied false, so
        // listeners are not notified.
        if (applied) onChanged()
    }

    override fun isActive(command: FormatCommand): Boolean {
        val style = rich.currentSpanStyle
        return when (command) {
            FormatCommand.Bold -> style.fontWeight == FontWeight.Bold
            FormatCommand.Italic -> style.fontStyle == FontStyle.Italic
            // A decoration can combine underline with others, so this tests containment rather
            // than equality. A null decoration counts as not underlined.
            FormatCommand.Underline -> style.textDecoration?.contains(TextDecoration.Underline) == true
            FormatCommand.Bullets -> rich.isUnorderedList
            FormatCommand.Numbers -> rich.isOrderedList
            else -> false
        }
    }

    override fun setColor(hex: String) = super.setColor(hex)

    override fun addLink(url: String, label: String): Boolean {
        val href = url.trim().let { u ->
            if (u.startsWith("www.", ignoreCase = true)) "https://$u" else u
        }
        // A rejected link returns false without changing the state or calling onChanged.
        if (!SendHtml.isSafeLink(href)) return false
        if (rich.selection.collapsed) {
            // With no selection the link needs visible text, so an empty label shows the URL
            // itself.
            rich.addLink(label.trim().ifEmpty { href }, href)
        } else {
            rich.addLinkToSelection(href)
        }
        onChanged()
        return true
    }

    /** Liga/desliga ["> "] no início da linha que contém o início da seleção. */
    private fun toggleQuoteLine() {
        val text = rich.toText()
        // The clamp keeps a stale selection past the end of the text from breaking the line search
        // below.
        val caret = rich.selection.min.coerceIn(0, text.length)
        // The search starts at caret - 1, so a caret right after '\n' begins its own line. For
        // "ab\ncd", caret 3 gives lineStart 3, and caret 2 gives 0 (-1 + 1).
        val lineStart = if (caret == 0) 0 else text.lastIndexOf('\n', caret - 1) + 1
        if (text.startsWith("> ", lineStart)) {
            // Removes exactly the two characters "> " that the check above matched.
            rich.removeTextRange(TextRange(lineStart, lineStart + 2))
        } else {
            rich.addTextAtIndex(lineStart, "> ")
        }
    }

    /** "Limpar formatação": zera estilos inline e remove link/listas ativos. */
    private fun clearFormatting() {
        rich.clearSpanStyles()
        if (rich.isLink) rich.removeLink()
        if (rich.isUnorderedList) rich.removeUnorderedList()
        if (rich.isOrderedList) rich.removeOrderedList()
    }

    /**
     * Cola o HTML da área de transferência: sanitiza antes e insere após a seleção. `true`
     * quando colou.
     */
    fun pasteHtml(): Boolean {
        // A missing clipboard HTML returns false with no change.
        val clean = SendHtml.sanitize(platform.clipboardHtml() ?: return false)
        // HTML that sanitizes to nothing also counts as not pasted.
        if (clean.isBlank()) return false
        rich.insertHtmlAfterSelection(clean)
        onChanged()
        return true
    }

    /** Insere texto como Markdown, substituindo a seleção. */
    fun insertText(text: String) {
        // Deleting the selection first makes the insertion replace it.
        if (!rich.selection.collapsed) rich.removeSelectedText()
        RichMarkdown.insertMarkdown(rich, text)
        onChanged()
    }

    /**
     * Insere HTML pronto, substituindo a seleção.
     *
     * [block]: não entra na mesma linha. Se a linha do cursor já tem conteúdo, abre um
     * parágrafo vazio antes; se ela está vazia, o conteúdo cai nela mesmo.
     */
    fun insertHtml(html: String, block: Boolean) {
        if (!rich.selection.collapsed) rich.removeSelectedText()
        // The empty paragraph pushes the block onto a new line; it needs its <br>, or the editor
        // drops it and the block joins the cursor's line.
        rich.insertHtmlAfterSelection(if (block && !cursorLineBlank()) "<p><br></p>$html" else html)
        onChanged()
    }

    /** A linha que contém o início da seleção está vazia? Base do [insertHtml] em bloco. */
    private fun cursorLineBlank(): Boolean {
        val text = rich.annotatedString.text
        val caret = rich.selection.min.coerceIn(0, text.length)
        val lineStart = if (caret == 0) 0 else text.lastIndexOf('\n', caret - 1) + 1
        // For "ab\ncd" with the caret at 4, the line is 3 until 5, which gives "cd". Without a
        // later '\n' the line runs to the end of the text.
        val lineEnd = text.indexOf('\n', caret).let { if (it == -1) text.length else it }
        return text.substring(lineStart, lineEnd).isBlank()
    }

    private companion object {
        /** Comandos de alinhamento, que este corpo não oferece. */
        val ALIGNMENT = setOf(
            FormatCommand.AlignLeft,
            FormatCommand.AlignCenter,
            FormatCommand.AlignRight,
        )
    }
}
