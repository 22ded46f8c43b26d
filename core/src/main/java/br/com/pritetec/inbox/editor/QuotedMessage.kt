package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.html.DisplayHtml
import br.com.pritetec.inbox.html.HtmlText
import br.com.pritetec.inbox.html.SendHtml

/** A mensagem que o corpo cita abaixo, pronta para compor o envio. */
data class QuotedMessage(
    val messageId: Long,
    val forward: Boolean,
    val header: String, // a linha “Em …, … escreveu:” ou o bloco de encaminhamento
    val html: String,
    val text: String
) {
    /** O texto simples da mensagem para o envio (teto de linhas e, na resposta, prefixo “>”). */
    fun quotedText(): String {
        // The cap applies to the plain text only. The HTML is quoted whole.
        val lines = text.lines().take(MAX_LINES)
        return if (forward) lines.joinToString("\n")
        else lines.joinToString("\n") { if (it.isBlank()) ">" else "> $it" }
    }

    companion object {
        private const val MAX_LINES = 300

        /** Monta a citação de um e-mail do Inbox. */
        fun of(m: Message, forward: Boolean, date: String): QuotedMessage {
            // A message without a sender is shown as "?".
            val who = m.from?.display() ?: "?"
            val header = if (forward) {
                "-------- Mensagem encaminhada --------" +
                    "\nAssunto: ${m.subject}" +
                    "\nData: $date" +
                    "\nDe: $who" +
                    "\nPara: ${Addresses.format(m.to)}" +
                    if (m.cc.isNotEmpty()) "\nCc: ${Addresses.format(m.cc)}" else ""
            } else {
                "Em $date, $who escreveu:"
            }
            // A non-blank text body wins. Otherwise the HTML is converted. With neither, the text
            // is empty.
            val raw = m.bodyText?.takeIf { it.isNotBlank() } ?: m.bodyHtml?.let { HtmlText.toPlainText(it) } ?: ""
            val text = raw.replace("\r\n", "\n").trimEnd()
            val html = m.bodyHtml?.takeIf { it.isNotBlank() }
                ?.let {
                    // Sanitizer failures and blank results both fall back to HTML built from the
                    // text.
                    runCatching { DisplayHtml.sanitize(it, true).html }.getOrNull()
                }
                ?.takeIf { it.isNotBlank() }
                ?: SendHtml.fromText(text)
            return QuotedMessage(m.id, forward, header, html, text)
        }
    }
}
